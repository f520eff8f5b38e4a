package com.caltarix.cascade.transformer;

import com.caltarix.cascade.exception.TransformerException;
import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.ParameterGroup;

import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Vector;

/*
 * Getting list of ContentTransformers
 */

public class ChainTransformerReaderHelper  {
    /**
     * Holds ParameterGroups in wrapping order; entry 0 wraps the primary reader directly.
     */
    public Vector contentTransformerChain = new Vector();
    // class instances of core classes used in reflection
    static Class filterReaderClass;
    /**
     * These Class objects are resolved on first use and then cached for all instances.
     */
    static Class readerClass;
    static Class parameterizableClass;
    
    /**
     * Takes every group, in the order the CompoundParameter lists them.
     */
    public ChainTransformerReaderHelper(CompoundParameter compoundParameter){
    	addContentTransformers(compoundParameter);
    }

    /**
     * Takes only the first group whose transformerName equals the name; throws
     * TransformerException if none matches.
     */
    public ChainTransformerReaderHelper(CompoundParameter compoundParameter, String transformerName) throws TransformerException{
    	addContentTransformer(compoundParameter, transformerName);
    }
    
    private void addContentTransformers(CompoundParameter compoundParameter) {
        List parameterGroups = ((CompoundParameter) compoundParameter).getParameterGroups();
        for (int i = 0; i < parameterGroups.size(); i++){
            contentTransformerChain.add(parameterGroups.get(i));   	
        }
    }
    
    private void addContentTransformer(CompoundParameter compoundParameter, String transformerName) throws TransformerException {
        boolean tranformerFound = false;
        List parameterGroups = ((CompoundParameter) compoundParameter).getParameterGroups();
        for (int i = 0; i < parameterGroups.size(); i++){
            ParameterGroup pg = (ParameterGroup) parameterGroups.get(i);
            if(pg.getStringValue("transformerName").equals(transformerName)){
            	contentTransformerChain.add(parameterGroups.get(i));
            	tranformerFound = true;
            	break;
            }
        }
        if(tranformerFound == false)
        	throw new TransformerException("Configured tranformer name was not found.");
    }    
    
    /**
     * The first entry in the chain whose transformerName equals the name is removed from the chain.
     */
    public void removeContentTransformer(CompoundParameter compoundParameter, String transformerName) throws TransformerException {
        boolean tranformerFound = false;
        List parameterGroups = ((CompoundParameter) compoundParameter).getParameterGroups();
        for (int i = 0; i < contentTransformerChain.size(); i++){
            ParameterGroup pg = (ParameterGroup) contentTransformerChain.get(i);
            if(pg.getStringValue("transformerName").equals(transformerName)){
            	contentTransformerChain.remove(i);
            	tranformerFound = true;
            	break;
            }
        }
        if(tranformerFound == false)
        	throw new TransformerException("Tranformer name does not match with configured transformer list.");
    }    
    
    /**
     *  getChainedTransformers method : takes the primary reader passed via primaryReader and wraps it
     * with (zero or more) the subclasses of FilterReader specified by
     * the contentTransformerChain, in the order in which they
     * were added.
     */
    public Reader getChainedTransformers(Reader primaryReader)
    	throws Exception, InvocationTargetException {
    	  	
    	String className = "";
    	if (primaryReader == null) {
    		throw new TransformerException("primaryReader must not be null.");
    	}
    	// Each pass wraps the current reader, so the last group becomes the outermost reader and
    	// data passes through the first group's transformer first.
    	Reader instream = primaryReader;
    	int filterReadersCount = contentTransformerChain.size();
    	if (filterReadersCount > 0) {
    		for (int i = 0; i < filterReadersCount; i++ ) {
    			ParameterGroup pg = (ParameterGroup) contentTransformerChain.elementAt(i);
    			String transformerName = pg.getStringValue("transformerName");
    			
    			// check if classname has a '.' in it
    			if(transformerName.lastIndexOf(".") > 0){
    				
    				// A dot after the first character marks a fully qualified name; otherwise this
    				// package is assumed, so "DateTransformer" becomes
    				// "com.caltarix.cascade.transformer.DateTransformer".
    				className = transformerName;
    			}
    			// if no '.' this is a filter class within this package
    			else {
    				className = "com.caltarix.cascade.transformer." + transformerName;
    			}
    			
    			// get class for transformer
    			Class clazz = null;
    			try {
    				// Any loading failure, not only a missing class, is reported as a
    				// TransformerException naming the class.
    				clazz = Class.forName(className);
    			} catch (Exception e) {
    				throw new TransformerException("Transformer not found :" + className );
    			}
    			
    			// check if can instantiate
    			if ( clazz != null ) {
    				
    				// FilterReader implements the pattern for chaining readers together,
    				// so each tranformer in contentTransformerChain must extend FilterReader
    				if ( ! (filterReaderClass
    						 ==
    						 null ? filterReaderClass = loadClass(
    								 "java.io.FilterReader") : filterReaderClass)
    				.isAssignableFrom(clazz)) {
    					throw new TransformerException(
    							className + " does not extend java.io.FilterReader");
    				}
    				
    				// look for constructor that takes a java.io.Reader as its single argument
    				Constructor constructors[] = clazz.getConstructors();
    				boolean consPresent = false;
    				int j;
    				// Uses the first public constructor whose single parameter type can accept a
    				// Reader; a parameter typed as a supertype such as Object also matches.
    				for (j = 0; j < constructors.length; j++) {
    					Class types[] = constructors[j].getParameterTypes();
    					if (types.length == 1
    							&&
    							types[0].isAssignableFrom(
    									(readerClass == null
    											? (readerClass = loadClass(
    													"java.io.Reader")) : readerClass))) {
    						
    						consPresent = true;
    						break;
    					}
    				}
    				/* if a constructor not present throw an exception */
    				if (consPresent == false) {
    					throw new TransformerException(
    							className
    							+ " does not define a public constructor"
    							+ " that takes in a Reader as its "
    							+ "single argument.");
    				}
    				
    				// created instance of class with instream passed to constructor
    				Object[] rdr = { instream };
    				// j still points at the matching constructor because the loop broke there.
    				// Parameterizable instances receive their group right after this, before any
    				// read.
    				instream = (Reader) constructors[j].newInstance(rdr);
    				
    				// is the class implements com.caltarix.cascade.transformer.Parameterizable
    				if (
    						(parameterizableClass
    								==
    								null ? parameterizableClass = loadClass(
    										"com.caltarix.cascade.transformer.Parameterizable") : parameterizableClass)
    						.isAssignableFrom(clazz)) {
    					
    					// set the parameters
    					((Parameterizable) instream).setParameters(pg);
    				}
    			}
    		}
    		
    	}
    	// With an empty chain the primary reader comes back unchanged.
    	return instream;
    }

    /**
     * A missing core class surfaces as NoClassDefFoundError, an Error rather than a
     * TransformerException.
     */
    static Class loadClass(String className) {
        try {
                return Class.forName(className);
        } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
