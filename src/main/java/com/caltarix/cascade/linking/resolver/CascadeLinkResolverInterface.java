/*
 * Contract for link resolvers: configuration and property setters, initialization, then resolving
 * a reference to a list of results.
 */
package com.caltarix.cascade.linking.resolver;

import com.caltarix.cascade.CascadeException;

import java.util.List;
import java.util.Properties;

public interface CascadeLinkResolverInterface {
    public void setProperties(Properties props);
    public  void initialize(Properties props) throws CascadeException;
    public List resolveLinkReference(String ref) throws CascadeException;
    public void setConfiguration(Properties config);
}
