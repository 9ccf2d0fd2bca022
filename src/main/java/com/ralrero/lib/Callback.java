package com.ralrero.lib;

import android.content.Context;

import java.util.concurrent.Callable;

/**
 * A Callable whose call() returns null until a subclass overrides it. It carries a Context plus
 * untyped parameter and response slots that a subclass can read and write.
 */
public class Callback<T> implements Callable<T> {
    private Object param=null;
    private Context context=null; 
    private Object response=null;

    
    public Callback() {
    }
    
    public Callback(Context context) {
        setContext(context);
    }
    
    /**
     * Default result is null, and subclasses override this to produce a T.
     */
    @Override
    public T call() throws Exception {
        return null;
    }
    
    public Object getParameter() {
        return param;
    }
    
    public void setParameter(Object param) {
        this.param = param;
    }
    
    public Context getContext() {
        return context;
    }
    
    public void setContext(Context context) {
        this.context = context;
    }
    
    public Object getResponse() {
        return response;
    }
    
    public void setResponse(Object response) {
        this.response = response;
    }
}
