package com.talbevel.jsaml.assertion;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
  * Base class for statements that carry a subject.
  * 
  */
 
public abstract class SAML_SubjectStatement extends SAML_Statement {
    
    /**
     * Null when the statement has no Subject child; getSubject then returns null.
     */
    protected SAML_Subject _subject;
    
    protected SAML_SubjectStatement() {
        super();
        _subject = null;
    }
    
     /**
      * Creates a new SubjectStatement object from a DOM 
      * Element.
      * <p>
      * @param sourceDeclaration  statement element
      * @exception com.talbevel.jsaml.assertion.SAML_ParseException on parse error
      */

     public SAML_SubjectStatement(Element sourceDeclaration) throws SAML_ParseException {
         super();

         _subject = null;

         // our children
         NodeList children = sourceDeclaration.getChildNodes();

         // number of children we have
         int nChildren = children.getLength();

         // keep track of subjects; only one is allowed
         int subjectCount = 0;

         String tag = null;

         Element childElement = null;
         SAML_Subject subObj = null;

         // Only direct children are scanned, unlike the descendant searches in SAML_Subject, so a
         // Subject nested deeper is ignored.
         for (int i = 0; i < nChildren; i++) {
             // some children are text nodes, we don't care about those
             if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                 childElement = (Element) children.item(i);
                 // Matched by local name only; the prefix and namespace are not checked, and a
                 // name with more than one colon throws.
                 tag = SAML_Utilities.stripNamespace(childElement.getTagName());
                 if (tag.compareTo("Subject") == 0) {
                     // A second Subject aborts parsing even though the first was already built.
                     if (subjectCount == 0) {
                         subObj = new SAML_Subject(childElement);
                         this._subject = subObj;
                         subjectCount++;
                     } else {
                         StringBuffer exceptionMessage = new StringBuffer(_ResourceBundle.getString("saml.exception.toomanyelements"));
                         exceptionMessage.append(" Looking for Subjects.\n");
                         throw new SAML_ParseException(exceptionMessage.toString());
                    }
                }
            }
        }
    }
    
     /** 
      * Gets the subject of the subject statement oject.
      * <p>
      * @return subject of the assertion
      */
      
    public SAML_Subject getSubject() {
        return this._subject;
    }

}
