/*
 * Adapts the SP530 application protocol to UDP, one protocol channel at a time. connect builds a
 * UDPConnectClientClass from the channel's stored remote address, remote port and local bind port,
 * then hands it to the UDPHelper singleton. All helper calls use the channel number plus one as a
 * string key. Outgoing frames start with a target IP and port header: write checks that header
 * against the channel context and sends only the payload, while pack_header writes that header
 * into space reserved in front of a buffer. reload_allTcpContext fills m_sTcpContext with fresh
 * UDP contexts, and the other methods look those contexts up per channel.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;
import com.ralrero.lib.sp530.constant.CommConstant;
import com.ralrero.lib.tcpip.data.Data_tcpip_v4;
import com.ralrero.lib.udp.Data_DatagramPacket_lockable;
import com.ralrero.lib.udp.UDPConnectClientClass;
import com.ralrero.lib.udp.UDPHelper;

import java.util.Arrays;

public class SP530_AppProtoUdpClass extends SP530_AppProtoBaseClass {

    private static final String m_className="SP530_AppProtoUdpClass";

    public SP530_AppProtoUdpClass(){
        init();
    }

    //===========================================================
    private void init(){
    }
    //===========================================================
    @Override
    public synchronized T_BUFClass read(byte a_proto_ch,int max_readbyte_length){
        // The caller's limit includes room for the header, so the datagram read is limited to what
        // is left; for a limit of 100 the socket read asks for 100 minus K_XgramHLen bytes. A
        // limit smaller than the header returns null without touching the helper.
        max_readbyte_length-=T_XGRAMClass.K_XgramHLen;
        if(max_readbyte_length<0){
            Logger.w(m_className,"udp_read, max_readbyte_length("+max_readbyte_length+")<0");
            return null;
        }

        // Masking turns the signed channel byte into 0..255, so (byte)0x80 becomes channel 128
        // rather than -128.
        int proto_ch=a_proto_ch&0x00ff;
        T_BUFClass buf=null;

        Data_DatagramPacket_lockable datagramPacket_lockable=_udp_read(proto_ch,max_readbyte_length);
        if(datagramPacket_lockable!=null){
            if(datagramPacket_lockable.m_datagramPacket!=null){
                int len=datagramPacket_lockable.m_datagramPacket.getLength();
                // An empty datagram yields a null result, the same as no packet at all.
                if(len<=0){
                    Logger.w(m_className,"udp_read, len("+len+")<=0");
                }else{
                    byte[] ptr=datagramPacket_lockable.m_datagramPacket.getData();
                    buf=new T_BUFClass();
                    // The append copies only the bytes, so d_len has to be raised by the same
                    // length on the next line.
                    buf.add2tail_sbuf(ptr,0,len);//only append data to buffer
                    buf.d_len+=len;
                }
            }
        }
        // Whenever the helper returned a packet, its lock flag is cleared under the packet's own
        // monitor, even when nothing was copied out.
        if(datagramPacket_lockable!=null){
            synchronized (datagramPacket_lockable) {
                datagramPacket_lockable.m_bLock = false;
            }
        }
        return buf;
    }
    //-----------------------------------------------------------
    public T_BUFClass pack_header(byte a_proto_ch,T_BUFClass t_buf){
        String fnName="pack_header";

        if(t_buf==null){
            return null;
        }
        if(t_buf.d_offset<T_XGRAMClass.K_XgramHLen){
            Logger.w(m_className,fnName+" t_buf.d_offset("+t_buf.d_offset+")<"+"T_XGRAMClass.K_XgramHLen("+T_XGRAMClass.K_XgramHLen+")");
            return null;
        }
        int proto_ch=a_proto_ch&0x00ff;
        T_UDP_ContextClass udp_context=(T_UDP_ContextClass)getTCPContextClass(a_proto_ch);
        if(udp_context==null){
            Logger.w(m_className,fnName+" proto_ch: "+proto_ch+","+"udp_context is null");
            return null;
        }
        if(udp_context.m_dataTcpIp==null){
            Logger.w(m_className,fnName+" proto_ch: "+proto_ch+","+"udp_context.m_dataTcpIp is null");
            return null;
        }

        byte[] targetIP=udp_context.m_dataTcpIp.m_ipByteList;
        int targetPort=udp_context.m_dataTcpIp.m_port;
        // Moves the start back over the reserved space. IP bytes go first, then the port.
        t_buf.d_offset -= T_XGRAMClass.K_XgramHLen;
        int count=0;

        //stamp targetIP
        {
            System.arraycopy(targetIP, 0, t_buf.s_buf, t_buf.d_offset + count, targetIP.length);
            count += targetIP.length;
        }

        //stamp targetPort
        {
            // The port is written low byte first; port 8080 (0x1F90) is stored as 0x90 then 0x1F.
            for(int i=0;i<2;i++){
                t_buf.s_buf[t_buf.d_offset+count]=(byte)((targetPort >> i*8)&0x00ff);
                count++;
            }
        }
        // The length grows by exactly the header size, matching the offset moved back earlier.
        t_buf.d_len+=T_XGRAMClass.K_XgramHLen;
        return t_buf;
    }
    //-----------------------------------------------------------
    public byte[] unpack_header(byte a_proto_ch,byte[] buf){
        String fnName="unpack_header";
        byte[] bufUnpack=null;

        if(buf==null){
            Logger.w(m_className,fnName+" buf is null");
            return bufUnpack;
        }
        // The check is strict, so a frame holding only a header, with no payload, is also
        // rejected.
        if(buf.length<=T_XGRAMClass.K_XgramHLen){
            Logger.w(m_className,fnName+" buf.length("+buf.length+")<="+"T_XGRAMClass.K_XgramHLen("+T_XGRAMClass.K_XgramHLen+")");
            return bufUnpack;
        }
        int proto_ch=a_proto_ch&0x00ff;
        T_UDP_ContextClass udp_context=(T_UDP_ContextClass)getTCPContextClass(a_proto_ch);
        if(udp_context==null){
            Logger.w(m_className,fnName+" proto_ch: "+proto_ch+","+"udp_context is null");
            return bufUnpack;
        }
        if(udp_context.m_dataTcpIp==null){
            Logger.w(m_className,fnName+" proto_ch: "+proto_ch+","+"udp_context.m_dataTcpIp is null");
            return bufUnpack;
        }

        byte[] targetIP=udp_context.m_dataTcpIp.m_ipByteList;
        int targetPort=udp_context.m_dataTcpIp.m_port;

        // The first four bytes are parsed as the IP and the next two as the port through
        // Data_tcpip_v4, so both are compared in that class's own representation.
        Data_tcpip_v4 testData=new Data_tcpip_v4();
        int count=0;
        //check test targetIP
        {
            byte[] testIP=new byte[4];
            System.arraycopy(buf, count, testIP, 0, testIP.length);
            testData.setIP(testIP);
            count+=testIP.length;
        }
        //check test targetPort
        {
            byte[] testPort=new byte[2];
            System.arraycopy(buf, count, testPort, 0, testPort.length);
            testData.setPort(testPort);
        }
        byte[] checkIP=testData.m_ipByteList;
        int checkPort=testData.m_port;
        boolean bEqualIP=false;
        boolean bEqualPort=false;
        // Both the address and the port must equal the channel's configured target. Otherwise the
        // frame is not sent.
        bEqualIP=Arrays.equals(targetIP,checkIP);
        if(!bEqualIP){
            Logger.w(m_className,fnName+" proto_ch: "+proto_ch+", "+"bEqualIP is false");
            return bufUnpack;
        }
        bEqualPort=targetPort==checkPort;
        if(!bEqualPort){
            Logger.w(m_className,fnName+" proto_ch: "+proto_ch+", "+"bEqualPort is false");
            return bufUnpack;
        }
        int offset=T_XGRAMClass.K_XgramHLen;
        int len_data=buf.length-offset;
        bufUnpack=new byte[len_data];
        System.arraycopy(buf, offset, bufUnpack, 0, bufUnpack.length);

        return bufUnpack;
    }
    //-----------------------------------------------------------
    @Override
    public synchronized boolean write(byte a_proto_ch,byte[] buf){
        boolean bWrite=false;

        byte[] bufUnpack=unpack_header(a_proto_ch,buf);
        if(bufUnpack==null){
            return bWrite;
        }

        int proto_ch=a_proto_ch&0x00ff;

        bWrite=_udp_write(proto_ch,bufUnpack);
        return bWrite;
    }
    //-----------------------------------------------------------
    @Override
    public void disconnectAll(){
        // The base class state is torn down first, then every helper connection is closed.
        super.disconnectAll();
        _udp_disconnectAll();
    }

    /**
     * Replaces any earlier client on the context each time it is called. It uses the remote IP and
     * port plus w_lport as the local bind port. Returns false only when the context or its address
     * data is missing.
     */
    private boolean init_udpConnectClient(T_UDP_ContextClass udp_context,boolean bReadBlockingMode){
        if(udp_context==null){
            Logger.w(m_className,"init_udpConnectClient, udp_context is null");
            return false;
        }
        if(udp_context.m_dataTcpIp==null){
            Logger.w(m_className,"init_udpConnectClient, udp_context.m_dataTcpIp is null");
            return false;
        }
        byte[] ipByteList=udp_context.m_dataTcpIp.m_ipByteList;
        int port=udp_context.m_dataTcpIp.m_port;
        int bind_port=udp_context.m_dataTcpIp.w_lport;
        udp_context.m_udpConnectClient=new UDPConnectClientClass(ipByteList,port,bind_port,bReadBlockingMode);
        return true;
    }

    @Override
    public SP530_AppProtoBlockingReadBaseThread createBlockingReadThread(byte a_proto_ch, Object obj, int max_readbyte_length, Callback<Object> cb_readNotify){
        String fnName="(UDP) createBlockingReadThread";

        // Reduces the limit by the header length in the same way as read, and refuses a limit
        // smaller than the header.
        max_readbyte_length-=T_XGRAMClass.K_XgramHLen;
        if(max_readbyte_length<0){
            Logger.w(m_className,fnName+" max_readbyte_length("+max_readbyte_length+")<0");
            return null;
        }

        SP530_AppProtoBlockingReadUdpThread m_threadInst=null;
        int proto_ch=a_proto_ch&0x00ff;

        Logger.i(m_className,fnName+" proto_ch: "+proto_ch);

        m_threadInst=new SP530_AppProtoBlockingReadUdpThread(proto_ch, obj, max_readbyte_length, cb_readNotify);
        return m_threadInst;
    }
    /**
     * Connect to host
     * @return the function status
     */
    @Override
    public boolean connect(byte a_proto_ch,boolean bReadBlockingMode,Callback<Object> cb) {
        String fnName="connect";
        boolean bRunConnect=false;

        int proto_ch=a_proto_ch&0x00ff;
        
        T_UDP_ContextClass udp_context=(T_UDP_ContextClass)getTCPContextClass(a_proto_ch);
        if(udp_context==null){
            Logger.w(m_className,"connect, udp_context is null");
            setStateDisconnected(a_proto_ch);
            return bRunConnect;
        }

        boolean bInitUdpConnectClient=init_udpConnectClient(udp_context,bReadBlockingMode);
        if(bInitUdpConnectClient==false){
            Logger.w(m_className,"connect, bInitUdpConnectClient is false");
            setStateDisconnected(a_proto_ch);
            return bRunConnect;
        }

        // Wraps the caller's callback so that the state changes and logging happen before it runs.
        // An exception thrown by the caller's callback is logged and swallowed, so it never
        // reaches the helper.
        Callback<Object> cb_internal=new Callback<Object>() {
            @Override public Void call() throws Exception {
                Object obj=getParameter();
                boolean bConnected=false;
                if(obj instanceof UDPConnectClientClass){
                    bConnected=true;
                    setStateConnected(a_proto_ch);
                }else{
                    Logger.w(m_className,"connect obj is NOT instanceof UDPConnectClientClass");
                    bConnected=false;
                    setStateDisconnected(a_proto_ch);
                }
                T_TCP_ContextClass tcp_context=getTCPContextClass(a_proto_ch);
                Logger.i(m_className,(bConnected?"CONNECTED":"DISCONNECTED")+" (UDP)"+", proto_ch: "+proto_ch+" "+(tcp_context==null?"":", SSL: "+tcp_context.m_bUseSSL));
                if(cb!=null) {
                    try {
                        cb.setParameter(obj);
                        cb.call();
                    } catch (Exception ex) {
                        Logger.w(m_className,"connect (UDP), callback exception ex: "+ex.toString());
                    }
                }
                return null;
            }
        };
        {
            String strText = "CONNECTING (UDP), proto_ch: " + proto_ch;
            // Used only to add the target address to the log line; a missing context just shortens
            // the message.
            T_TCP_ContextClass tcpContextClass = m_sTcpContext.get(proto_ch);
            if (tcpContextClass != null) {
                if(tcpContextClass.m_dataTcpIp!=null) {
                    Data_tcpip_v4 objTcpipVFour = tcpContextClass.m_dataTcpIp;
                    strText += ", connect: " + objTcpipVFour.getPrintInfoString();
                }
            }
            Logger.i(m_className, strText);
        }
        _udp_connect(proto_ch,udp_context.m_udpConnectClient,cb_internal);
        bRunConnect=true;
        return bRunConnect;
    }

    /**
     * Disconnect remote host
     *
     * @return true
     */
    @Override
    public boolean disconnect(byte a_proto_ch) {
        int proto_ch=a_proto_ch&0x00ff;

        boolean bDisconnected=isStateDisconnected(a_proto_ch);
        if(bDisconnected==false) {
            String strText="DISCONNECT (UDP), proto_ch: "+proto_ch;
            T_TCP_ContextClass tcpContextClass=m_sTcpContext.get(proto_ch);
            if(tcpContextClass!=null){
                if(tcpContextClass.m_dataTcpIp!=null) {
                    Data_tcpip_v4 objTcpipVFour = tcpContextClass.m_dataTcpIp;
                    strText+=", disconnect: " + objTcpipVFour.getPrintInfoString();
                }
                tcpContextClass.reset();
            }
            Logger.i(m_className, strText);
        }
        T_UDP_ContextClass udp_context=(T_UDP_ContextClass)getTCPContextClass(a_proto_ch);
        if(udp_context!=null){
            // Clearing the client makes the next connect build a fresh one through
            // init_udpConnectClient.
            udp_context.m_udpConnectClient=null;
        }
        _udp_disconnect(proto_ch,null);
        setStateDisconnected(a_proto_ch);
        return true;
    }
    //-----------------------------------------------------------
    public void reload_allTcpContext(){
        if(m_sTcpContext.size()>0){
            m_sTcpContext.clear();
        }
        // mcp_ch runs from 1 to K_MaxMcpCh_eight minus 1, so proto channels 0 through
        // K_MaxMcpCh_eight minus 2 get contexts.
        for(int mcp_ch=1;mcp_ch<CommConstant.MCP.K_MaxMcpCh_eight;mcp_ch++) {
            int proto_ch=(mcp_ch-1);
            m_sTcpContext.put(proto_ch,new T_UDP_ContextClass());
        }
    }
    //===========================================================
    private void _udp_connect(int proto_ch,UDPConnectClientClass udpConnectClient,Callback<Object> cb_finish){
        //set as tcp_ch
        String key=""+(proto_ch+1);
        // The key is the one-based decimal channel number, so proto_ch 0 uses key "1", matching
        // the mcp_ch numbering in reload_allTcpContext. Completion is reported through cb_finish.
        UDPHelper instUDPHelper=UDPHelper.getInstance();
        instUDPHelper.udp_connect(key, udpConnectClient,cb_finish);
    }

    private void _udp_disconnect(int proto_ch,Callback<Object> cb_finish){
        //set as tcp_ch
        String key=""+(proto_ch+1);
        // Must use the same key form as _udp_connect, or the helper would not find the connection
        // to close.
        UDPHelper instUDPHelper=UDPHelper.getInstance();
        instUDPHelper.udp_disconnect(key,cb_finish);
    }
    //-----------------------------------------------------------
    private void _udp_disconnectAll(){
        // Closes all helper connections, whichever channel opened them.
        UDPHelper instUDPHelper=UDPHelper.getInstance();
        instUDPHelper.udp_disconnectAll();
    }
    //-----------------------------------------------------------
    private Data_DatagramPacket_lockable _udp_read(int proto_ch,int max_readbyte_length){
        //set as tcp_ch
        String key=""+(proto_ch+1);
        // Returns the helper's lockable packet, or null. read must clear its lock after copying
        // the data.
        UDPHelper instUDPHelper=UDPHelper.getInstance();
        Data_DatagramPacket_lockable datagramPacket_lockable=instUDPHelper.udp_read(key,max_readbyte_length);
        return datagramPacket_lockable;
    }

    private boolean _udp_write(int proto_ch,byte[] buf){
        //set as tcp_ch
        String key=""+(proto_ch+1);
        // The key matches the one used by _udp_connect, so the payload goes out through the client
        // registered for this channel.
        UDPHelper instUDPHelper=UDPHelper.getInstance();
        return instUDPHelper.udp_write(key,buf);
    }
    //===========================================================
}
