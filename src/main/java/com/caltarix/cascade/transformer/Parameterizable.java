/*
 * Declares the single hook through which a component receives its settings as a ParameterGroup.
 */
package com.caltarix.cascade.transformer;

import com.caltarix.cascade.util.ParameterGroup;

public interface Parameterizable {

	public void setParameters(ParameterGroup pg) throws Exception;
}
