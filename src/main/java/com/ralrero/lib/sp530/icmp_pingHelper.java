/*
 * Pings IPv4 hosts one at a time on a background thread by running the system ping binary.
 * add2Queue appends a T_NET_PING_PARAMClass to m_list and notifies the worker, which takes entries
 * in FIFO order under the m_list monitor, pings the address built from d_ip, stores whether ping
 * exited with 0 in m_bPingSuccess and then calls m_cb_ping if set. The singleton's constructor
 * starts the worker, and cancel or freeInstance empties the queue and stops it.
 */
package com.ralrero.lib.sp530;

import android.os.Build;

import com.ralrero.lib.Logger;
import com.ralrero.lib.sp530.comm_protocol_c.T_NET_PING_PARAMClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class icmp_pingHelper{    
	/*
     * Attribute
     */
    private static final String m_className = "icmp_pingHelper";
    private static icmp_pingHelper m_inst = null;
    
    private List<T_NET_PING_PARAMClass> m_list = null;
    private ping_workerThread m_workerThread = null;
    
    /**
     * Forcing a new instance first cancels the old one's worker thread, as freeInstance does.
     */
    public static icmp_pingHelper getInstance(boolean bForceNew){
    	if(bForceNew){
    		freeInstance();
    	}
    	
    	return getInstance();
    }
    
    public static icmp_pingHelper getInstance(){
    	if(m_inst==null){
    		m_inst = new icmp_pingHelper();
    	}
    	
    	return m_inst;
    }
    
    public static void freeInstance(){
    	if(m_inst!=null){
    		m_inst.cancel();
    		m_inst = null;
    	}
    }
    
    
	private icmp_pingHelper() {
		super();
		
		init();
	}
	
	private void init(){
		m_list = new ArrayList<T_NET_PING_PARAMClass>();
		
		m_workerThread = new ping_workerThread();
		m_workerThread.start();
	}
	
	/**
	 * Clears the queue first so no pending entry is pinged; the interrupt wakes a worker waiting
	 * on an empty queue or cuts short a running ping, which then reports failure.
	 */
	public void cancel(){
		clearQueue();
		
		if(m_workerThread!=null){
			m_workerThread.cancel();
			m_workerThread = null;
		}
	}

   
	 public void add2Queue(T_NET_PING_PARAMClass param){
		 if(param==null){
			 Logger.w(m_className, "add2Queue, param is null");
			 
			 return;
		 }
		 
		 synchronized(m_list){
			 m_list.add(param);
			 // Wakes the worker if it is waiting on an empty queue.
			 m_list.notifyAll();
		 }
	 }
	 
	 public void clearQueue(){
		 synchronized(m_list){
			 if(m_list.size()>0){
				 m_list.clear();
			 }
		 }
	 }
	 
	 
	private class ping_workerThread extends Thread{
		private boolean m_bCancel;
		
		private Process mProcess;
		
        public ping_workerThread(){
            super();
            
            init_thread_params();
        }                

        private void init_thread_params(){
        	m_bCancel = false;
        }
        
        /**
         * The interrupt matters as much as the flag: a worker blocked in wait or waitFor only sees
         * m_bCancel after it is woken.
         */
        private void cancel(){
        	m_bCancel = true;
        	this.interrupt();
        }
        
        @Override
        public void run() {
        	T_NET_PING_PARAMClass param;
        	// The queue is only touched while holding the m_list monitor. wait releases the
        	// monitor while the queue is empty, and the ping and its callback run without it.
        	while(true){
				if(m_bCancel){
					Logger.i(m_className, "ping_workerThread, run, m_bCancel is true");
					break;
				}
				
				//============================
				synchronized(m_list){
					if(m_list.size()==0){
						try{
							m_list.wait();
							
							// The loop rechecks m_bCancel and the queue size after every wakeup,
							// so a spurious wakeup or a clearQueue after add sends the worker back
							// to wait.
							continue;
						}catch(InterruptedException ie){
							Logger.w(m_className, "ping_workerThread, run, InterruptedException ie: " + ie.toString());
							// Restores the interrupt status and continues; the next pass breaks
							// out if cancel set m_bCancel.
							this.interrupt();
							
							//don't break, just continue to read thread msg queue
							continue;
						}      					        			
					}				
					
					param = m_list.get(0);
					m_list.remove(0);
				}
				
				//============================
				if(param==null){
					Logger.w(m_className, "ping_workerThread, run, param is null");
					
					continue;
				}
				
				// Masks each value with 0xFF so signed bytes print unsigned, for example -64
				// prints as 192.
				final String strHost = (param.d_ip[0]&0xFF) + "." + (param.d_ip[1]&0xFF) + "." + (param.d_ip[2]&0xFF) + "." + (param.d_ip[3]&0xFF);
				param.m_bPingSuccess = run_ping_command(strHost);
				
				//try callback if necessary				
				if(param.m_cb_ping!=null){
					try{
						// The callback receives the same param object with m_bPingSuccess already
						// filled in; an exception it throws is logged and the worker goes on.
						param.m_cb_ping.setParameter(param);
						param.m_cb_ping.call();
					}catch(Exception ex){
						Logger.w(m_className, "ping_workerThread, run, callback exception: " + ex.toString());					
					}
				}
				
				//============================	
				//proc next iteration
			}
        }
        
    	private boolean run_ping_command(final String strHost) {
    		Logger.v(m_className, "run_ping_command, strHost: " + strHost);
    		
    		//1. Declare return var
    		boolean bSuccess = false;
    		
    		//2. Check parameter
    		if(strHost==null || strHost.equals("")){
    			Logger.w(m_className, "run_ping_command, strHost is null");
    			
    			return bSuccess;
    		}
    		
    		//3. processing    		
    		try {
    		    String strCmd = "/system/bin/ping";
    		    
    		    // -c 1 sends a single echo request and -w 1 sets a one-second deadline.
    		    String ping_param_count = "-c 1";
    		    
    		    String ping_param_wait = "-w 1";
    		    
    		    // Builds up to JELLY_BEAN pass one command string to Runtime.exec, which splits it
    		    // on whitespace; newer builds use ProcessBuilder with separate arguments and
    		    // stderr merged into stdout.
    		    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
    		        mProcess = Runtime.getRuntime().exec(strCmd + " " + ping_param_count + " " + ping_param_wait + " " + strHost);
    		    }
    		    else{
                    ProcessBuilder process_builder = new ProcessBuilder();
                    process_builder.command(strCmd, ping_param_count, ping_param_wait, strHost);

                    process_builder.redirectErrorStream(true);
                    mProcess = process_builder.start();                                    
                    }
    		    
    		    int exitValue = -1;
				try {
					exitValue = mProcess.waitFor();
				} catch (InterruptedException ie) {
					Logger.w(m_className, "InterruptedException ie: "+ie.toString());
					
					exitValue = -1;
					
					this.interrupt();
				}
    		    Logger.i(m_className, "run_ping_command, exitValue: " + exitValue);
    		    
    		    //only the exit value is needed, the output is not read
    		    bSuccess = (exitValue==0);
    		    
    		    mProcess.destroy();
    		    mProcess = null;
    		} catch (IOException ioex) {
    			Logger.w(m_className, "run, IOException ioex: " + ioex.toString());
    			    			
    			bSuccess = false;
    		}
    														
   			return bSuccess;
       	}		
		
	}

}
