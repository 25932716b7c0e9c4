/*
 * Carries an error code, a message, optional attached data and a severity. The Throwable
 * constructor either copies all four from another ISMPProductRegistryException or wraps any other
 * throwable under JAVA_EXCEPTION, keeping that throwable as data. getMessage returns the stored
 * msg rather than the superclass message, and toString labels the data according to the code.
 */
package com.installshield.updateservice.updatemanager.utils.ismpvpd;

public class ISMPProductRegistryException extends Exception
{
	private int code = 0;
	private String msg = null;
	private Object data = null;
	private int severity = 0;

	public  static int JAVA_EXCEPTION	=	0x4E21;

	public ISMPProductRegistryException( int code )
	{
		super();
		this.code = code;
	}

	public ISMPProductRegistryException( int code, String msg )
	{
		super();
		this.code = code;
		this.msg = msg;
	}

	public ISMPProductRegistryException( int code,
								 String msg,
								 Object data)
	{
		this( code, msg );
		this.data = data;
	}

	/**
	 * initialize's catch-all uses this constructor, so a registry exception raised inside its try
	 * keeps its own code, message and severity rather than being nested.
	 */
	public ISMPProductRegistryException( Throwable t )
	{
		if( t instanceof ISMPProductRegistryException ) {
			ISMPProductRegistryException que = (ISMPProductRegistryException) t;
			this.code = que.getErrorCode();
			this.msg = que.getMessage();
			this.data = que.getData();
			this.severity = que.getSeverity();
		} else {
			this.code = JAVA_EXCEPTION;
			// This may be null, in which case toString leaves out the message part.
			this.msg = t.getMessage();
			this.data = t;
		}
	}

	public int getErrorCode( )
	{
		return code;
	}

	public String getMessage()
	{
		return msg;
	}

	public Object getData()
	{
		return data;
	}

	public void setSeverity( int msgSeverity )
	{
		severity = msgSeverity;
	}

	public int getSeverity( )
	{
		return severity;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append( " UpdateServicesException: (" );
		buf.append( "error code = " );
		buf.append( code );

		if (msg != null) {
			buf.append( "; message = " );
			buf.append( "\"" );
			buf.append( msg );
			buf.append( "\"" );
		}

		buf.append( "; severity = " );
		buf.append( severity );

		if (data != null) {
			buf.append( "; " );
			buf.append( getDataDesc() );
			buf.append( " = " );
			buf.append( "[" );
			buf.append( data );
			buf.append( "]" );
		}

		buf.append( ")" );

		return buf.toString();
	}

	private String getDataDesc( )
	{
		String rval = "additional data";

		// Example: code 0x4E21 prints "exception = [...]", and any other code prints "additional
		// data = [...]".
		if (code == JAVA_EXCEPTION) {
			rval = "exception";
		}

		return rval;
	}

	public static final int WARNING				=	0x2710;
	public static final int ERROR				=	0x4E20;
	public static final int FATAL_ERROR			=   0x7530;

}
