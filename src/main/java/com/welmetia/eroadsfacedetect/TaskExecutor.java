package com.welmetia.eroadsfacedetect;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//后台任务执行器
public class TaskExecutor {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void executeTask(Runnable task) {
        executor.execute(task);
    }
}
