package com.caltarix.cascade.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Class CompoundParameter.
 * 
 * Implements parameter groups that retain their identity from original xml config,
 * and allows getting the parameter groups without having any knowledge about their
 * contents.
 */
public class CompoundParameter
{
    private String name;
    private ArrayList list = new ArrayList();
    
    public CompoundParameter()
    {
        super();
    } // CompoundParameter()
    
    /**
     * Constructor for CompoundParameter.
     * 
     * @param name
     */
    public CompoundParameter(String name)
    {
        super();
        setName(name);
    } // CompoundParameter()

    /**
     * Method setName.
     * 
     * @param name
     */
    public void setName(String name)
    {
        this.name = name;
    } // setName()

    /**
     * Method getName.
     * 
     * @return String
     */
    public String getName()
    {
        return name;
    } // getName()

    /**
     * Method add.
     * 
     * @param pg
     */
    public void add(ParameterGroup pg)
    {
        list.add(pg);
    } // add()    
    
    /**
     * Returns the parameter groups in the order in which they were added.
     * 
     * @return Unmodifiable list of parameter groups.
     */
    public List getParameterGroups()
    {
        return Collections.unmodifiableList(list);
    } // getParameterGroups()

    /**
     * 
     * @param name - parameter name.
     * @param value - parameter value.
     * @return list - list of parameter groups.
     */
    public List findParameterGroupsWith(String name, String value)
    {
        // Returns a new list in insertion order, which is empty when no group matches.
        List groups = new ArrayList();
        ParameterGroup pg;
        
        for(int i=0; i < list.size(); i++)
        {
            pg = (ParameterGroup)list.get(i); 
            // pg.get(name) must return non-null for every group, because equals is called on its
            // result.
            if (pg.get(name).equals(value))
            {
                groups.add(pg);
            }
        }
        
        return groups;
    } // findParameterGroupsWith()

    /**
     * 
     * @param name
     * @param value
     * @return ParameterGroup
     */
    public ParameterGroup findFirstParameterGroupWith(String name, String value)
    {
        // Returns null when no group has that value.
        ParameterGroup retVal = null;
        ParameterGroup pg;
        
        for(int i=0; i < list.size(); i++)
        {
            pg = (ParameterGroup)list.get(i); 
            // The same non-null requirement on pg.get(name) applies here.
            if (pg.get(name).equals(value))
            {
                retVal = pg;
                break;
            }
        }
        
        return retVal;
    } // findFirstParameterGroupWith()

    /**
     * 
     * @param name
     * @return ParameterGroup
     */
    public ParameterGroup findFirstParameterGroupWith(String name)
    {
        ParameterGroup retVal = null;
        ParameterGroup pg;
        Map paramMap;
        
        for(int i=0; i < list.size(); i++)
        {
            pg = (ParameterGroup)list.get(i); 
            paramMap = pg.getParameterMap();
            // Only the key's presence is tested, so the group's value for the name is never
            // compared.
            if (paramMap.containsKey(name))
            {
                retVal = pg; 
                break;
            }
        }
        
        return retVal;
    } // findFirstParameterGroupWith()

} // CompoundParameter()
