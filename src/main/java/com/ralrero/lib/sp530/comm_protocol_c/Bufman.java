/*
 * Creates T_BUFClass buffers through the default constructor or one taking a buffer type;
 * bufman_shrink accepts a buffer and does nothing with it.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

public class Bufman {    
    public Bufman() {
        super();
        
    }
 
    
    public static T_BUFClass bufman_alloc(){
        T_BUFClass pbuf = new T_BUFClass();
        
        return pbuf;
    }
    
    public static T_BUFClass bufman_alloc(int type_buf){
        T_BUFClass pbuf = new T_BUFClass(type_buf);
        
        return pbuf;
    }
    
    public static void bufman_shrink(T_BUFClass x){
    }

}
