/*
 * Builds a staircase-shaped one-bit test image at the printer's full 384-pixel width. Each strip
 * of lenStrip rows has set bytes on the left and clear bytes on the right, and the set part
 * narrows by step_size pixels per strip. One shared instance is created on the first call and
 * reused after that.
 */
package com.ralrero.lib.printer.bp80;

import com.ralrero.lib.ImageHelper;
import com.ralrero.lib.Logger;
import com.ralrero.lib.data.Data_binaryImageBitPadded;
import com.ralrero.lib.printer.bp80.constant.BP80_Constant;

public class BP80_imageHelper extends ImageHelper {
    private static final String m_className="BP80_imageHelper";
    private static BP80_imageHelper m_inst = null;
    public static BP80_imageHelper getInstance()
    {
        if(m_inst==null)
        {
            m_inst=new BP80_imageHelper();
        }
        return m_inst;
    }
    private BP80_imageHelper()
    {
    }


    public Data_binaryImageBitPadded getPyramid() {
        int lenStrip=8;
        int step_size=3*lenStrip;
        return getPyramid(lenStrip,step_size);
    }
    public Data_binaryImageBitPadded getPyramid(int lenStrip,int step_size) {
        //lenStrip is the number of rows in each strip, step_size the width in pixels removed per strip
        if (lenStrip<1)
        {
            Logger.w(m_className,"getPyramid, lenStrip<1");
            return null;
        }
        if (step_size<8)
        {
            Logger.w(m_className,"getPyramid, step_size<8");
            return null;
        }
        // Integer division drops any remainder, so a step of 20 pixels narrows each strip by 2
        // bytes. A step under 8 would narrow by nothing, which is why the check above rejects it.
        int step_size_divided=step_size/8;//change to number of bytes
        int width=BP80_Constant.MAX_PIXEL_WIDTH;
        int width_byte=width/8;
        int n_strip=0;
        int i_width=width;//remaining strip width in pixels
        // Counts the full steps that fit in the width, with at least one strip. With width 384 and
        // step 24, i_width goes 360, 336 ... 0 and stops at 16 strips, giving a height of 128.
        do
        {
            ++n_strip;
            i_width-=step_size;
        }
        while (i_width>=step_size);
        Logger.i(m_className,"getPyramid, n_strip: "+n_strip);
        int height=n_strip*lenStrip;
        Data_binaryImageBitPadded dataBinaryImageBitPadded=new Data_binaryImageBitPadded();
        dataBinaryImageBitPadded.m_width=width;
        dataBinaryImageBitPadded.m_height=height;
        // Rows are stored one after another, width_byte bytes each, one bit per pixel.
        dataBinaryImageBitPadded.m_data=new byte[width_byte*height];

        byte val1=(byte)0xFF;
        byte val0=(byte)0x00;
        // From here i_width counts the set bytes per row: 48, 45, 42 ... down to 3 with the
        // defaults.
        i_width=width_byte;
        for (int h=0;h<height;h+=lenStrip)
        {
            int offa=h*width_byte;
            for (int i=0;i<lenStrip;++i)
            {
                int offb=i*width_byte;
                for (int w=0;w<i_width;++w)
                {
                    dataBinaryImageBitPadded.m_data[offa+offb+w]=val1;
                }
                for (int w=i_width;w<width_byte;++w)
                {
                    dataBinaryImageBitPadded.m_data[offa+offb+w]=val0;
                }
            }
            i_width-=step_size_divided;
        }
        Logger.i(m_className,"getPyramid, width: "+width+", height: "+height);
        return dataBinaryImageBitPadded;
    }

}
