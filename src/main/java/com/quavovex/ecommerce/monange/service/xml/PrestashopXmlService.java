/*
 * Parses an XML string with a prestashop root into a list of maps, one per element carrying the
 * entity name, keeping only the children listed in validTags plus an associations block.
 * readPrestashop walks the root, readEntry reads each entity, and read, readText, skip and the
 * association readers each leave the parser on their element's END_TAG for the calling loop. The
 * static service and entity names must be set before parsing.
 */
package com.quavovex.ecommerce.monange.service.xml;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PrestashopXmlService 
{
	/**
	 * Static: setting either name through any instance changes it for every instance, and each
	 * parse uses the latest values.
	 */
	private static String serviceName;
	private static String entityName;
	
    private static final String ROOT_NAME = "prestashop";

    private static final String LANGUAGE_NODE_NAME = "language";
	
	public String getServiceName()
	{
		return serviceName;
	}
	
	public void setServiceName(String name)
	{
		serviceName = name;
	}
	
	public String getEntityName()
	{
		return entityName;
	}

	public void setEntityName(String name)
	{
		entityName = name;
	}

	/**
	 * Requires the root to be prestashop; returns null when parsing fails and an empty list when
	 * the root holds no entity element.
	 */
	public List<HashMap <String, Object>> getObjectsList(String xmlData, String[] validTags)
	{
		return getObjectsList(xmlData, validTags, ROOT_NAME);
	}
	
	private List<HashMap<String, Object> >  getObjectsList(String xmlData, String[] validTags, String rootName)
	{
        try
        {
           	List<HashMap<String, Object> > result = null;
        	// getBytes uses the platform default charset; the null encoding passed to setInput
        	// lets the parser detect the encoding itself.
        	InputStream in = new ByteArrayInputStream(xmlData.getBytes());
	        try 
	        {
	        	XmlPullParser parser = Xml.newPullParser();
	            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	            parser.setInput(in, null);
	            parser.nextTag();
	            result = readPrestashop(parser, validTags, rootName);
	        } 
	        catch (XmlPullParserException e)
	        {
	        	// A malformed document or a failed require check ends here with result still null,
	        	// so null is returned.
	        	e.printStackTrace();
	        }
	        finally 
	        {
	        	in.close();
	        }
	        return result;
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }
        return null;
	}
	
	
    
    // Skips the current element and all of its children
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        if (parser.getEventType() != XmlPullParser.START_TAG) 
        {
            throw new IllegalStateException();
        }
        // For <a><b/></a> depth goes 1, 2, 1, 0, ending on a's own END_TAG so the caller's next()
        // moves past the skipped element.
        int depth = 1;
        while (depth != 0) 
        {
            switch (parser.next()) 
            {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
   
    /**
     * With service name products and entity name product,
     * <prestashop><products><product>…</product><product>…</product></products></prestashop>
     * yields two maps in document order.
     */
    private List<HashMap<String, Object> > readPrestashop(XmlPullParser parser, String[] validTags, String rootName) throws XmlPullParserException, IOException 
    {
        List<HashMap<String, Object> > l_entry = new ArrayList<HashMap<String, Object> >();

        parser.require(XmlPullParser.START_TAG, null, rootName);
        String name;
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            name = parser.getName();
            // A service element is not consumed, so the next iterations walk its children as if
            // they were the root's; its own END_TAG then ends the loop and later siblings inside
            // the root are not read.
            if (name.equals(serviceName))
            {	
            	parser.getName();
            }
            else if (name.equals(entityName)) 
            {
                l_entry.add(readEntry(parser, validTags));
            }
            else
            {
                skip(parser);
            }
        }  
        return l_entry;
    }
  
    /**
     * The END_TAG check throws unless readText left the parser on this same element's end.
     */
    private Object read(XmlPullParser parser, String name) throws IOException, XmlPullParserException 
    {
        parser.require(XmlPullParser.START_TAG, null, name);
        String value = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, name);
        return value;
    }
    
    /**
     * An element with direct text returns that text. An element holding a language child, with or
     * without whitespace before it, returns that child's text. An empty element returns "" and
     * leaves the parser on its own END_TAG.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException 
    {
    	String result = "";
    	parser.getPositionDescription();
    	int nextEvent = parser.next();
        if (nextEvent == XmlPullParser.TEXT) 
        {
        	result = parser.getText();
            // Moves past the text to the next tag, skipping whitespace: for <name>Bread</name> it
            // stops on name's END_TAG.
            parser.nextTag();
        }
        // Relies on the position description starting with END_TAG to tell a language end tag from
        // its start; a child with any other name leaves the parser on that child, so read's
        // END_TAG check throws.
        if (parser.getName().equals(LANGUAGE_NODE_NAME) && !parser.getPositionDescription().startsWith("END_TAG"))
        {
        	result = (String)read(parser, LANGUAGE_NODE_NAME);
        	// Reaches the enclosing element's END_TAG; with a second language child that child is
        	// reached instead, making read's check throw.
        	parser.nextTag();
        }
        return result;
    }

    /**
     * Maps each child name to its text; a repeated child name keeps the last value.
     */
    private HashMap<String, String> readAssociatedEntry(XmlPullParser parser, String groupName) throws XmlPullParserException, IOException 
    {
        parser.require(XmlPullParser.START_TAG, null, groupName);
   
    	HashMap<String, String> l_values = new HashMap<String, String>();
        String name;
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            name = parser.getName();
            l_values.put(name, (String)read(parser, name));
        }  
        return l_values;
    }

    /**
     * Gives each child its own single-key map so repeated child names all survive in order:
     * <categories><category><id>2</id></category><category><id>5</id></category></categories>
     * becomes [{category={id=2}}, {category={id=5}}].
     */
    private List<HashMap<String, HashMap<String, String>> > readAssociatedEntries(XmlPullParser parser, String groupName) throws IOException, XmlPullParserException 
    {
        parser.require(XmlPullParser.START_TAG, null, groupName);
        
        List<HashMap<String, HashMap<String, String>> > l_entry = new ArrayList<HashMap<String, HashMap<String, String>> >();
        String name;
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            name = parser.getName();
            
            HashMap<String, HashMap<String, String>>  entry = new HashMap<String, HashMap<String, String>>();
            entry.put(name, readAssociatedEntry(parser, name));
            l_entry.add(entry);
        }
        parser.require(XmlPullParser.END_TAG, null, groupName);
        return l_entry;
    }
    
    /**
     * A repeated group name replaces the earlier list.
     */
    private HashMap<String, List<HashMap<String, HashMap<String, String>> >> readAssociations(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, null, "associations");
        
        HashMap<String, List<HashMap<String, HashMap<String, String>> >> l_associations = new HashMap<String, List<HashMap<String,HashMap<String, String>>>>();
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            String name = parser.getName();
            l_associations.put(name, readAssociatedEntries(parser, name));
    	}
        parser.require(XmlPullParser.END_TAG, null, "associations");
        return l_associations;
    }

    
    /**
     * Stores each child named in validTags as its String text, stores associations as the nested
     * map, and skips every other child; a child repeated in the XML keeps its last value.
     */
    private HashMap<String, Object> readEntry(XmlPullParser parser, String[] validTags) throws XmlPullParserException, IOException 
    {
        parser.require(XmlPullParser.START_TAG, null, entityName);
        
        HashMap<String, Object> l_values = new HashMap<String, Object>();
        String name;
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            name = parser.getName();
            boolean processed = false;
            // Tested before validTags, so associations is parsed as a group whether or not
            // validTags lists it; with an empty validTags it is the only child kept.
            if (name.equals("associations"))
            {
            	l_values.put("associations", readAssociations(parser));
            	processed = true;
            }
            else
            {
	            for (int i=0; i<validTags.length; i++)
	            {
	            	if (name.equals(validTags[i]))
	            	{
	            		l_values.put(validTags[i], read(parser, validTags[i]));
	            		processed = true;
	            		break;
	            	}
	            }
            }
            if (!processed)
            {
            	skip(parser);
            }
        }  
        return l_values;
    }
}
