package com.novell.applet.firmaElectronica.exception;

/**
 * The type that the applet's exceptions share; their message comes from a FielExceptionEnum constant.
 */
public interface FIELExceptions {

	String getMensaje();
}
