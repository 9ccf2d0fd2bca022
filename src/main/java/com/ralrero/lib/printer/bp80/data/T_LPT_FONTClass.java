/*
 * Zero-initialised record for one font entry: a two-byte code, width and height bytes, and a fixed
 * 32-byte data buffer.
 */
package com.ralrero.lib.printer.bp80.data;

public class T_LPT_FONTClass {   
      byte w_code[]; 
      byte b_width; 
      byte b_height;  
      byte s_data[];

      public T_LPT_FONTClass()
      {
          init();
      }
      private void init() {
          byte val=(byte) 0;
          w_code=new byte[2];         
          b_width= val;
          b_height= val;
          s_data=new byte[32];
      }
          

  }
