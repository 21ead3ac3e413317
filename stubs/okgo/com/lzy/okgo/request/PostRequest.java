/* Part of the OkGo stand-in (see com.lzy.okgo.OkGo): a POST of a multipart form. */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {
    private final MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest<T> params(String key, String value) {
        form.addFormDataPart(key, value == null ? "" : value);
        return this;
    }

    public PostRequest<T> params(String key, File file) {
        if (file == null) return params(key, (String) null);
        form.addFormDataPart(key, file.getName(),
                RequestBody.create(MediaType.parse("application/octet-stream"), file));
        return this;
    }

    @Override
    protected okhttp3.Request generateRequest() {
        return new okhttp3.Request.Builder().url(url).tag(tag).post(form.build()).build();
    }
}
