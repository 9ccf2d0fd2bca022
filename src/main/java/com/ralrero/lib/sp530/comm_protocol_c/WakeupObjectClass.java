/*
 * Keeps a list of objects and wakes the threads waiting on them. A thread blocked in wait() on a
 * registered object is released when wakeupObjects() calls notifyAll on that object while holding
 * its monitor. Adding, removing, clearing and waking all synchronize on the list itself, so none
 * of them interleave.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.Logger;

import java.util.ArrayList;
import java.util.List;

public class WakeupObjectClass {
	
	private static final String m_className = "WakeupObjectClass" ;
	
	public Object m_syncObj ;
	private List<Object> m_wakeupObjList ;
	
	public WakeupObjectClass() {
		init() ;
	}
	
	private void init() {
		m_syncObj = new Object() ;
		m_wakeupObjList = new ArrayList<Object>() ;
	}
	
	public boolean addWakeupObject(Object obj) {
		
		boolean flag = false ;
        if( obj==null) {
            Logger.w(m_className, "addWakeupObject, obj is null") ;
            return flag ;
        }
        
        // Null and duplicate objects are refused, so each object is notified once per wakeup. The
        // check and the add run under the one list lock.
      	synchronized(m_wakeupObjList) {
	        int idx = m_wakeupObjList.indexOf(obj) ;
	        if(idx>-1) {
	        	Logger.w(m_className, "addWakeupObject, obj exist in the list, "+obj.toString()) ;
	            return flag ;
	        }        
	        
	        flag = m_wakeupObjList.add(obj) ;
	    }
		return flag ;
		
	}
	
	public boolean removeWakeupObject(Object obj) {
		
		boolean flag = false ;
        if( obj==null) {
            Logger.w(m_className, "removeWakeupObject, obj is null") ;
            return flag ;
        }
        
      	synchronized(m_wakeupObjList) {
	        // indexOf and remove both match by equals(), so an equal but distinct object also
	        // counts as registered; the lookup here only serves to log a warning for an absent
	        // object.
	        int idx = m_wakeupObjList.indexOf(obj) ;
	        if(idx<0) {
	        	Logger.w(m_className, "removeWakeupObject, obj does not exist in the list") ;
	            return flag ;
	        }        
	        
	        flag = m_wakeupObjList.remove(obj) ;
	    }
		return flag ;
		
	}	
	
	/**
	 * Drops every registration without notifying, so threads still waiting on those objects stay
	 * blocked until something else notifies them.
	 */
	public void removeAllWakeupObjects() {
		
      	synchronized(m_wakeupObjList) {
	        m_wakeupObjList.clear() ;
	    }
		
	}	
	
	public void wakeupObjects() {
		
      	synchronized(m_wakeupObjList) {
      		for( int i=0; i<m_wakeupObjList.size(); i++) {
      			Object wakeupObj = m_wakeupObjList.get(i) ;
      			if( wakeupObj!=null) {

                    // notifyAll needs the object's own monitor and throws
                    // IllegalMonitorStateException without it. The list lock is held while each
                    // object lock is taken, so code holding a registered object's lock should not
                    // call this class's list methods.
                    synchronized(wakeupObj) {
                        wakeupObj.notifyAll();
                    }

      			}
      		}
	    }
		
	}		
	
}
