/*
 * Runs every submitted task on one lazily created fixed pool of five threads shared by all
 * callers. Extra tasks wait in the pool's queue.
 */
package com.sf.lbs.api.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager {
	private TaskManager(){
		
	}
	private static TaskManager instance;
	private static synchronized TaskManager getInstance(){
		if(instance==null){
			instance = new TaskManager();
		}
		return instance;
	}
	private ExecutorService executor=Executors.newFixedThreadPool(5);
	public synchronized static void RunTask(Runnable task){
		TaskManager.getInstance().executor.execute(task);
	}
}
