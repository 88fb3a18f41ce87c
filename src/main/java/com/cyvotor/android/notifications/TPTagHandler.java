/*
 * Renders ul, ol and li tags that Html hands to a TagHandler as plain text with line breaks,
 * bullets and numbers. The handler ignores the opening flag and instead flips liFirst and ulFirst
 * on each call, so it acts on every other call for a tag. parent records the most recent list type
 * so that li can choose between a bullet and a number.
 */
package com.cyvotor.android.notifications;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class TPTagHandler implements Html.TagHandler{

	  boolean liFirst = true;
	  boolean ulFirst = true;
	  String parent = null;
	  /**
	   * index restarts at 1 whenever an ol tag is seen, so each ol list is numbered from 1.
	   */
	  int index = 1;

 @Override
 public void handleTag(boolean opening, String tag, Editable output, org.xml.sax.XMLReader xmlReader) {
    if (tag.equals("ul")){
     parent = "ul";
        if(ulFirst){
       ulFirst = false;
        }else{
          ulFirst = true;
          output.append("\n\n");
        }
    }
    else if (tag.equals("ol")){
     parent = "ol";
     index = 1;
     output.append("\n\n");
    }

    if (tag.equals("li")){
     //"ul"
     if(parent == null || parent.equals("ul")){
       if(liFirst){
         output.append("\n\u2022 ");
         liFirst = false;
       }else{
          liFirst = true;
       }
     }
     //"ol"
     else{
       if(liFirst){
         // Example: in an ol with two items, the first li call appends a newline, a tab and "1. ",
         // its closing call only resets liFirst, and the next item appends "2. ".
         output.append("\n\t" + index + ". ");
         liFirst = false;
         index++;
       }else{
          liFirst = true;
       }
     }
    }
 }

}
