package com.caltarix.cascade.util;

import com.caltarix.cascade.CascadeException;
import com.westgroup.publishingservices.IndexedMetadata;
import com.westgroup.publishingservices.IndexedMetadataFactoryException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes a reference or file name into indexed metadata. The configuration is
 * a SimpleNameValueConfig file with a compound parameter "names"; each of its
 * parameter groups holds a regular expression "pattern" and a ";" list
 * "metadata" naming its capture groups in order. The first pattern that
 * matches the whole name gives one IndexedMetadata per capture group that
 * took part in the match, in the domain given.
 */
public class NameDecoder
{
    public static final String NAMES = "names";
    public static final String PATTERN = "pattern";
    public static final String METADATA = "metadata";

    /** compiled patterns, in the order of the configuration */
    private List patterns = new ArrayList();

    /** for each pattern, the List of metadata names of its capture groups */
    private List metadataNames = new ArrayList();

    /**
     * Reads the decoder configuration.
     * @param configFile path of the configuration file
     * @throws Exception if the file cannot be read or a pattern is invalid
     */
    public NameDecoder(String configFile) throws Exception
    {
        SimpleNameValueConfig config = new SimpleNameValueConfig(configFile);
        CompoundParameter names = (CompoundParameter) config.getCompoundParameterMap().get(NAMES);
        if (names == null)
        {
            throw new CascadeException("No compound parameter '" + NAMES + "' in " + configFile);
        }
        List groups = names.getParameterGroups();
        for (int i = 0; i < groups.size(); i++)
        {
            ParameterGroup group = (ParameterGroup) groups.get(i);
            Pattern pattern = Pattern.compile(group.getStringValue(PATTERN));
            List metadata = group.getListValue(METADATA);
            if (metadata.size() != pattern.matcher("").groupCount())
            {
                throw new CascadeException("Pattern " + pattern + " in " + configFile + " has "
                    + pattern.matcher("").groupCount() + " groups for " + metadata.size() + " metadata names");
            }
            patterns.add(pattern);
            metadataNames.add(metadata);
        }
    }

    /**
     * Returns the indexed metadata decoded from the name.
     * @param domain the metadata domain
     * @param name the reference or file name
     * @return List of IndexedMetadata
     * @throws CascadeException if no pattern matches the name
     */
    public List getIndexedMetadata(String domain, String name) throws CascadeException
    {
        for (int i = 0; i < patterns.size(); i++)
        {
            Matcher m = ((Pattern) patterns.get(i)).matcher(name);
            if (m.matches())
            {
                List names = (List) metadataNames.get(i);
                List result = new ArrayList();
                try
                {
                    for (int j = 0; j < names.size(); j++)
                    {
                        if (m.group(j + 1) != null)
                        {
                            result.add(IndexedMetadata.createIndexedMetadata(domain, (String) names.get(j), m.group(j + 1)));
                        }
                    }
                }
                catch (IndexedMetadataFactoryException e)
                {
                    throw new CascadeException(e);
                }
                return result;
            }
        }
        throw new CascadeException("No decoder pattern matches the name " + name);
    }
}
