/*
 * Base class for topic handlers: each constructor records the payload type and topic and registers
 * the instance with the dispatcher's singleton, so creating a handler is enough for it to receive
 * messages.
 */
package com.selrovel.idl.client.push;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class ReceiverMessageHandler<T> {

	private Type type;
	private String topic;
	
	@SuppressWarnings("unchecked")
	public ReceiverMessageHandler(String topic) {
		// Reads T from the direct superclass, so a subclass extending
		// ReceiverMessageHandler<ChatMsg> yields ChatMsg; a raw subclass fails the cast.
		Type superType = getClass().getGenericSuperclass();
	    ParameterizedType pt = (ParameterizedType) superType;
	    this.type = pt.getActualTypeArguments()[0];
	    this.topic = topic;
	    DispatchMessage.DISPATCH.registryHandler((ReceiverMessageHandler<Object>) this);
	}
	
	@SuppressWarnings("unchecked")
	public ReceiverMessageHandler(String topic, Class<T> clazz) {
		this.type = clazz;
		this.topic = topic;
	    DispatchMessage.DISPATCH.registryHandler((ReceiverMessageHandler<Object>) this);
	}
	
	public String getTopic() {
		return topic;
	}
	
	public Type getReturnType() {
		return type;
	}
	
	public abstract void onReceived(T msg, AckCallback callback);
	
	public interface AckCallback {
		public String getMid();
		
		public void success();
		
		public void failed(String msg);
	}
}
