/*
 * Reads a plist XML file and returns, for every string element nested inside dict and array
 * elements, the text after its last dot. parseItems walks the tree recursively. It descends into
 * dict and array, reads string, and skips every other element, such as key. Each branch leaves the
 * parser on the child's end tag, so the loop's next() moves on to the following sibling. Errors
 * are logged and never thrown. A malformed file also shows an alert on the static mainActivity, so
 * setMainActivity must run before any parse that can fail.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.util.Xml;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class XmlService {
	public static final String TAG = XmlService.class.getSimpleName();
	/**
	 * With a null namespace, XmlPullParser.require checks only the event type and the tag name.
	 */
	private static final String ns = null; //namespaces
    /**
     * The field is static and shared by every caller. showErrorMessage builds its dialog on this
     * activity.
     */
    private static Activity mainActivity = null;
    @Inject RepositoryService repositoryService;
    @Inject ApplicationService applicationService;
    
	public static void setMainActivity(Activity context){
		mainActivity = context;
	}
    
	public static Vector<String> getInAppItemsIDsUsingParser(String configXmlFullPath){
		// create a new vector
		Vector<String> itemsVec = new Vector<String>(); 
		
		FileInputStream inputStream = null;
		
		try {
			inputStream = new FileInputStream(configXmlFullPath);
			
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, tags are matched by their raw names.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the encoding from the document itself.
			parser.setInput(inputStream, null);
			parser.nextTag();
			// Throws XmlPullParserException when the root element is not plist. The catch below
			// turns that into an alert.
			parser.require(XmlPullParser.START_TAG, ns, "plist");
			
			// parseItems adds to this same vector, so items read before a parse error are still
			// returned.
			itemsVec = parseItems(parser, itemsVec);
		
		} catch (FileNotFoundException e) {
			Log.e(TAG, "caught FileNotFoundException with file: " + configXmlFullPath +  "exception message: " + e.getMessage(), e);
			e.printStackTrace();
			
		} catch (XmlPullParserException e) {
			showErrorMessage("Error parsing MKStoreKitConfigs.plist", "Error reading MKStorekitConfigs.plist. Maybe it is saved as binary?");
			
			Log.e(TAG, "caught XmlPullParserException with file " + configXmlFullPath + "exception message: "+ e.getMessage(), e);
			e.printStackTrace();
			
		} catch (IOException e) {
			Log.e(TAG, "caught IOException while trying to parse file: " + configXmlFullPath + "exception message: "+ e.getMessage(), e);
			e.printStackTrace();
			
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				
			} catch (IOException e) {
				Log.e(TAG, "caught exception while trying to close inputStream" + e.getMessage(), e);
				e.printStackTrace();
			}
		}
		
		// An empty vector is returned when the file cannot be opened.
		return itemsVec;
	}
	
	
	
	
	
	private static void showErrorMessage(String headerText, String bodyText){
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mainActivity);
        dlgAlert.setMessage(bodyText);
        dlgAlert.setTitle(headerText);
        dlgAlert.setPositiveButton("OK", null);
        dlgAlert.setCancelable(true);
        final AlertDialog alert = dlgAlert.create();
        alert.show();
	}
	
	  
	  private static Vector<String> parseItems(XmlPullParser parser, Vector<String> vec) throws XmlPullParserException, IOException {
		  // The loop stops at the first END_TAG at this level, which closes the element whose
		  // start tag was current on entry. Nested end tags are consumed by the recursive calls,
		  // readItem and skip.
		  while (parser.next() != XmlPullParser.END_TAG) {
			  // iterate over everything inside "plist"
		      if (parser.getEventType() != XmlPullParser.START_TAG) 
		      {
		    	  // proceed untill found first <start tag> from which a new xml object begins
		          continue;
		      } else {
		
		          String name = parser.getName(); //get the name of the xml object
		
		          // we are starting an object
		          if (name.equals("dict")) { // beginning of the root object, or another dict which contains an item dict in it
		              vec = parseItems(parser, vec);
		              
		          } else if (name.equals("array")) {
		              vec = parseItems(parser, vec);
		              
		          } else if (name.equals("string")) {
		              String item = readItem(parser); 
		            
		              // For example, "a.b.item" yields "item". A string with no dot gives index -1
		              // and is kept whole.
		              String itemID = getItemSuffix(item);
		              vec.add(itemID);
		          } else {
		              skip(parser); // this means we are within an xml object, but its a different tag then the one we want, so we skip it
		          }
		      }
		  }
		
		  return vec ;
	  }
	
	  private static String getItemSuffix(String longStr) {

		  // find out where the last occurrence of "." is
		  int index = longStr.lastIndexOf(".");
		  
		  // take all the substring after the "." 
		  String shortName = longStr.substring(index + 1, longStr.length());
		  
			return shortName;
	  }
	
	private static String readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
	    // Expects the parser on a string start tag and leaves it on the matching end tag.
	    parser.require(XmlPullParser.START_TAG, ns, "string");
	    String title = readText(parser);
	    parser.require(XmlPullParser.END_TAG, ns, "string");
	    return title;
	}
	
	// Extracts the text value of the current tag.
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	    String result = "";
	    // For an empty string element, next() returns END_TAG directly. The result stays "" and
	    // the parser is already on the end tag that readItem requires.
	    if (parser.next() == XmlPullParser.TEXT) {
	        result = parser.getText();
	        // nextTag skips whitespace and stops at the closing tag. If an element is nested
	        // inside the string, readItem's END_TAG check fails.
	        parser.nextTag();
	    }
	    return result;
	}
	
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
	    // Must be called on a start tag, because depth counting starts at 1 for that tag.
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    // For <key><a/></key>, depth goes 1, 2, 1, 0, and the parser is left on </key>.
	    int depth = 1;
	    while (depth != 0) {
	        switch (parser.next()) {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}
}
