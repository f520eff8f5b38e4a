package com.caltarix.cascade.workflow;

import com.caltarix.cascade.CascadeException;

/**
 * WorkflowExceptions are thrown in response to problems encountered while running a workflow
 * request.
 */
public class WorkflowException extends CascadeException
{
	/**
	 * All constructors hand their arguments unchanged to CascadeException and add no state.
	 */
	public WorkflowException(Exception e)
	{
		super(e);
	}

	public WorkflowException(String msg)
	{
		super(msg);
	}

	public WorkflowException(String msg, Exception e)
	{
		super(msg, e);
	}
}
