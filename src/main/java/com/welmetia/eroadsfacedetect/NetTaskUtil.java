/*
 * Blocking GET helper: getDataTaskSync returns the response body decoded as ISO-8859-1 text, or
 * null for a null url, a missing body or any exception.
 */
package com.welmetia.eroadsfacedetect;

import com.lzy.okgo.OkGo;

import okhttp3.Response;

//网络请求工具类
public class NetTaskUtil {


    //同步网络读取数据
    public static String getDataTaskSync(String url){
        String sRet=null;
        if(url==null) return sRet;
        try{
            Response response=OkGo.<String>get(url).tag("okgo").execute();
            if(response!=null&&response.body()!=null){
                sRet=new String(response.body().bytes(),"iso-8859-1");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return sRet;
    }
}
