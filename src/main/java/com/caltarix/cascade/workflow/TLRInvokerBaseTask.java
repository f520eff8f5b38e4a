package com.caltarix.cascade.workflow;

import com.caltarix.cascade.util.URLInvoker;

/**
 * A base class for ANT tasks that need to send information to a URL with URLInvoker.
 *
 */
public abstract class TLRInvokerBaseTask extends TLRBaseTask {

  protected URLInvoker invoker = new URLInvoker();
  protected String url = null;

  public void setUrl(String url) {
    this.url = url;
  }

}
