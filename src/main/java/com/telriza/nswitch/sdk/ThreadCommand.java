/*
 * Runs a subclass's handleCommand on a new worker thread and arms a one-shot 2-second Timer at the
 * same time. If the worker is still alive when the Timer runs, errorCode becomes -1 and the
 * listener is told through fire(). The listener is held only by a weak reference, so the command
 * does not keep it alive.
 */
package com.telriza.nswitch.sdk;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class used for handling threaded commands using a worker Thread and a timeout Timer.
 */
abstract class ThreadCommand {

    public interface OnCommandCompletedListener {

        public void onCommandCompleted(ThreadCommand command);
    }

    protected WeakReference<OnCommandCompletedListener> onCommandCompletedListener;

    protected int errorCode = 0;
	private TimerTask task;
	private Timer timer;
    
    protected Thread thread = null;
	
	public ThreadCommand() {
	}

    public void setOnCommandResult(OnCommandCompletedListener onCommandCompletedListener) {
        this.onCommandCompletedListener = new WeakReference<OnCommandCompletedListener>(onCommandCompletedListener);
    }

    public int getErrorCode() {
        return errorCode;
    }
    
    public abstract void handleCommand();
    
    public void execute() {
    	        
        this.thread = new Thread(new Runnable() {
            public void run() {
            	
                handleCommand();
            }
        });
        
        // Times out the command if the worker thread is still running
        this.task = new TimerTask() {
			@Override
			public void run() {
				// Timeout path: only a worker still running after 2000 ms gets errorCode -1 and a
				// listener callback. A worker that has already finished keeps whatever errorCode
				// handleCommand left.
				if (thread.isAlive()) {
					errorCode = -1;
					
					this.cancel();
						
					fire();
				}
				// Runs on both paths, ending the Timer's background thread once its single task
				// has run.
				timer.cancel();
			}
		};
        

		timer = new Timer();
		
		this.thread.start();
		timer.schedule(task, 2000L);
	}
	
    public void fire() {
    	
        if (this.onCommandCompletedListener != null) {
            OnCommandCompletedListener ref = this.onCommandCompletedListener.get();
            if (ref != null) ref.onCommandCompleted(this);
        }
    }

    public void cancel() {
    	
    	// Needs execute() to have run first, because thread stays null until then. Interrupting
    	// only sets the worker's interrupt flag or wakes a blocking call.
    	this.thread.interrupt();
    }
    
}
