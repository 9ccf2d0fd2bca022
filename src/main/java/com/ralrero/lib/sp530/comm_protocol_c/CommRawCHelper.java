package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.ByteHexHelper;
import com.ralrero.lib.IOStreamHelper;
import com.ralrero.lib.Logger;
import com.ralrero.lib.io.IONonBlockingReadThread;
import com.ralrero.lib.sp530.constant.CommConstant;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads raw bytes from an input stream on a worker thread into a bounded receive queue, and writes
 * buffers to an output stream. Subclasses override _readData, _writeData and _processClearStream
 * to use another transport.
 */
public class CommRawCHelper {
    /*
     * Attribute
     */
    private static final String m_className = "CommRawCHelper";
    
    /**
     * The reader stops and waits once this many buffers are queued, until comm_read removes one.
     */
    public final static int MAX_LENGTH_RECEIVE_LIST = 10;
    
    /**
     * Received data starts this many bytes into each receive buffer.
     */
    public static final int K_COMM_RXBUF_OFFSET = 60;
    
    private volatile CommRawThread m_workerThread = null;
    
    private WakeupObjectClass m_wakeup_inst = null;
    
    //=========================================
    //member data of s_comm_inst
    protected T_COMMClass s_comm_inst = null;
    //member data of s_comm_inst
    //=========================================
    
    
    private InputStream m_is = null;
    private OutputStream m_os = null;
    
    
	//1. Singleton
	private static CommRawCHelper m_inst = null;
    /**
     * Forcing a new instance drops the old reference without stopping its worker. freeInstance
     * calls comm_stop first.
     */
    public static CommRawCHelper getInstance(boolean bForceNew){
    	if(bForceNew){
    		m_inst = null;
    	}
    	
    	return getInstance();
    }
	
	public static CommRawCHelper getInstance(){
		 if(m_inst == null){
			 m_inst = new CommRawCHelper();
		 }
		 
		 return m_inst;
	 }
	
	public static void freeInstance(){
        if(m_inst!=null){
        	m_inst.comm_stop();
        	
            m_inst = null;
        }		
	}
	
	
    public CommRawCHelper(){
        super();
        
        init();
    }
    
    private void init(){
    	m_wakeup_inst = new WakeupObjectClass();
    	
    	s_comm_inst = new T_COMMClass(); 	
    }
    
    private void reset(){
        Logger.v(m_className, "reset called");      
                
    	s_comm_inst.reset();
    }
    
    public boolean addWakeupObject(Object obj){
    	return m_wakeup_inst.addWakeupObject(obj);
    }
	
    public boolean removeWakeupObject(Object obj){
    	return m_wakeup_inst.removeWakeupObject(obj);
    }
    
    public void removeAllWakeupObjects(){
    	m_wakeup_inst.removeAllWakeupObjects();
    }

    /**
     * Wakes any thread waiting on s_comm_inst so it can use the new streams.
     */
    public void setIO(InputStream is, OutputStream os){
    	m_is = is;
    	m_os = os;
    	
        synchronized(s_comm_inst){        
        	//for java, notify io is ready
            s_comm_inst.notifyAll();
        }
    }
    
    public int comm_start(InputStream is, OutputStream os){
    	setIO(is, os);
    	
    	final int iRet = comm_start_baseCommon();
    	
    	return iRet;
    }
    
    /**
     * Any running worker is cancelled before the state is reset, so two readers never fill the
     * same queue. Returns 0 when started. Returns -1 after comm_stop if comm_open fails.
     */
    protected int comm_start_baseCommon(){
        if(m_workerThread!=null){
            this.safeCancelThread();
        }

        //reset
        this.reset();
        
        //open actual IO
        final boolean bOpen = this.comm_open();
        if(!bOpen){
            this.comm_stop();
            
            return -1;
        }
        
        //start worker thread
        m_workerThread = new CommRawThread();
        m_workerThread.start();
        
        return 0;    	
    }
    
    public void comm_stop(){
        Logger.v(m_className, "comm_stop called");

        this.safeCancelThread();
        this.comm_close();
    }
    
    public boolean comm_is_ready(){
        return true;
    }
    
    public boolean comm_is_txrdy(){
        return true;
    }
    
    public boolean comm_is_rxrdy() {
        //Return false if any received message is still in the queue, true otherwise.
    	
    	synchronized(s_comm_inst){
    	    if(s_comm_inst.p_rxmsgArray.size()>0){
    	        return false;
    	    }
    	    else{
    	        return true;
    	    }    		
    	}
    }
    
    /**
     * K_LinkExist is always set. The online and tx-ready bits are always added because those
     * checks return true here. K_LinkRxRdy is added only while the receive queue is empty.
     */
    public synchronized byte comm_get_status(){
        byte status = CommConstant.K_LinkExist;
        
        //If link is online
        if (comm_is_ready()){
            status |= CommConstant.K_LinkOnLine;            
        }
        
        //If ready to transmit
        if(comm_is_txrdy()){
            status |= CommConstant.K_LinkTxRdy;
        }
        
        //If the receive queue is empty
        if(comm_is_rxrdy()) {
            status |= CommConstant.K_LinkRxRdy;
        }
        
        return status;
    }    
    
    protected boolean comm_open(){
        return true;
    }

    public boolean comm_close(){
        return true;
    }
    
    //Return the first buffer in the receive queue.
    //If the receive queue is empty, return null.
    public synchronized T_BUFClass comm_read(){
        T_BUFClass pbuf = null;
        
        synchronized(s_comm_inst){        
            if(s_comm_inst.p_rxmsgArray.size()>0){
                pbuf = s_comm_inst.p_rxmsgArray.get(0);
                // Removing a buffer frees a queue slot. notifyAll wakes the reader if it is
                // waiting at MAX_LENGTH_RECEIVE_LIST.
                s_comm_inst.p_rxmsgArray.remove(0);
                
              //cause thread to wake up for new available space in list
                s_comm_inst.notifyAll();
            }
        }
 
        return pbuf;
    }

    protected boolean _readData(T_BUFClass buf){
        IOStreamHelper instIOStreamHelper = IOStreamHelper.getInstance(); 
    	final boolean bRead = instIOStreamHelper.readData_IOStreamMethod(m_is, buf); 
        return bRead;
    }
    
    
    protected boolean _writeData(byte[] buf){
    	IOStreamHelper instIOStreamHelper = IOStreamHelper.getInstance();
    	
    	final boolean bWrite = instIOStreamHelper.writeData(m_os, buf);
        
        return bWrite;        
    }
    
    /**
     * Drains bytes already pending on the input before the read loop starts, so they are logged
     * and discarded rather than queued. read returns null when nothing more is available.
     */
    protected void _processClearStream(){
    	//1. prepare
    	int countClearByte = 0;
    	
    	//2. declare non blocking thread to read
    	final IONonBlockingReadThread ioNonBlockingReadThread = new IONonBlockingReadThread(m_is);
    	ioNonBlockingReadThread.start();
    	
    	//3. read in loop
    	final ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
    	int n_loop = 0;
    	byte[] readBuffer = ioNonBlockingReadThread.read();
    	while (readBuffer!=null){
    	    n_loop++;
    	    
    	    countClearByte += readBuffer.length;

    	    final String strHex = instByteHexHelper.bytesArrayToHexString(readBuffer);

    	    Logger.v(m_className, "_processClearStream, loop: " + n_loop + ", byte cleared: " + readBuffer.length 
    	            + ", strHex: " + strHex);
    	    
    	    //read again
    	    readBuffer = ioNonBlockingReadThread.read();
    	}
    	
    	//4. close blocking thread
    	ioNonBlockingReadThread.cancel();
    	
    	//5. print
    	Logger.i(m_className, "_processClearStream, byte cleared: " + countClearByte);
    }
    
    
    //Write the data of a_pbuf to the output; return false if not ready or a_pbuf is null.
    public synchronized boolean comm_write(T_BUFClass a_pbuf){
        boolean bWrite = false;
        
        if(!this.comm_is_ready()){
            return bWrite;
        }

        if(!this.comm_is_txrdy()){
            return bWrite;
        }

        if(a_pbuf==null){
            Logger.w(m_className, "comm_write, a_pbuf is null");
            
            return bWrite;
        }
        
       	final byte[] buf = a_pbuf.buf_top_getClonedData();
       	bWrite = _writeData(buf);
       	
        return bWrite;
    }


    /**
     * Runs until the worker is cancelled, interrupted or cleared. Each pass waits while the queue
     * is full, then reads into p_rxptr. A successful read queues the buffer and wakes the
     * registered objects. A failed read keeps the same p_rxptr for the next pass. Always returns
     * 0. A worker that a later comm_start replaced stops too.
     */
    protected int comm_run_main_thread(){
        Logger.i(m_className, "Start COMM");
        	
        while(true){                	
            // safeCancelThread sets m_workerThread to null, so a stopped helper also leaves the
            // loop here, and a worker that a later comm_start replaced finds another thread.
            if(m_workerThread != Thread.currentThread() ||
            	m_workerThread.m_bCancel ||
            	m_workerThread.isInterrupted()){
            	break;
            }
            
        	if(m_workerThread != Thread.currentThread() ||
        		m_workerThread.m_bCancel ||
        		m_workerThread.isInterrupted()){
        		Logger.i(m_className, "comm_run_main_thread, STATUS_EVENTS.EVENT_THREAD_EXIT triggered");
            	
        	    break;
        	}        	
        	
        	//============================
            synchronized(s_comm_inst){
                //wait until the receive queue has free space
                if(s_comm_inst.p_rxmsgArray.size()>=MAX_LENGTH_RECEIVE_LIST){
                	try{
                		// Woken by comm_read removing a buffer, or by setIO.
                		s_comm_inst.wait();
                	}
                	catch (InterruptedException ie) {
						// The interrupt flag is set again so the exit check at the top of the loop
						// sees it.
						if(m_workerThread!=null){
							m_workerThread.interrupt();
						}						
					}
                	
                	continue;
                }
        	}
            
            //============================
            boolean bRead = false;
                        
            if (s_comm_inst.p_rxptr == null)
            {
            	synchronized(s_comm_inst){        	
	            	// Checked again under the lock. A new buffer is allocated only after the
	            	// previous one was queued.
	            	if (s_comm_inst.p_rxptr == null)
	            	{
		        		final int type_buf = 2;		        		
		            	s_comm_inst.p_rxptr = Bufman.bufman_alloc(type_buf);
		            	s_comm_inst.p_rxptr.d_offset = K_COMM_RXBUF_OFFSET;
	            	}
            	}	            	
            }        
            
            //read data into the current receive buffer
            bRead = _readData(s_comm_inst.p_rxptr);
            if(bRead){
            	synchronized(s_comm_inst){
            		// A worker that a later comm_start replaced while it was blocked in the read
            		// leaves without touching the new worker's buffer or queue.
            		if(m_workerThread != Thread.currentThread()){
            			break;
            		}
            		// The buffer now belongs to the queue. Clearing p_rxptr makes the next pass
            		// allocate a fresh one.
            		s_comm_inst.p_rxmsgArray.add(s_comm_inst.p_rxptr);
            		s_comm_inst.p_rxptr = null;
            	}
            	
            	// Called after the lock is released.
            	m_wakeup_inst.wakeupObjects();
            }
        }
        
        Logger.i(m_className, "Stop COMM");
        
    	return 0;
    }
    
	
	/************************************************************
	 * CommRawThread
	 ************************************************************/
    	private class CommRawThread extends Thread{
		
    	protected boolean m_bCancel;
    	protected boolean m_bQuitReadBTStream;
    	protected boolean m_bQuitWriteBTStream;
    	
		public CommRawThread(){
			super();
			
			m_bCancel = false;
	    	m_bQuitReadBTStream = false;
			m_bQuitWriteBTStream = false;
		}

		/**
		 * The stream is cleared before the read loop starts. Any exception from the loop is
		 * logged, and the thread then ends.
		 */
		@Override
		public void run() {
	    	//try to read and clear stream
	    	_processClearStream();
	    	
			try {
				comm_run_main_thread();
			} catch (Exception ex) {
				Logger.w(m_className, "run, main exception: "+ex.toString());
			}	       	
		}
    	
		/**
		 * The interrupt wakes the read loop from its queue-full wait.
		 */
		public void cancel(){
			m_bCancel = true;
			m_workerThread.interrupt();
						
			m_bQuitReadBTStream = true;
			m_bQuitWriteBTStream = true;
		}
		
    	}
	
    private synchronized void safeCancelThread() {
        if (m_workerThread != null ) {
        	Logger.i (m_className, "safeCancelThread called, m_workerThread");
        	
        	m_workerThread.cancel();
        	m_workerThread = null;
        }
    }    
}
