package com.talbevel.jsaml.assertion;

/**
  * This abstract class models the SAML Statement superclass.
  * All statement types are subclasses of SAML statement.
  * <p>
  * This class must be subclassed.  It doesn't do anything by itself.
  */
  
public abstract class SAML_Statement extends SAML_Base  {

    public static final int UNKNOWN_STATEMENT = 0;
    public static final int AUTHENTICATION_STATEMENT  = 1;
    public static final int AUTHORIZATION_STATEMENT = 2;
    public static final int ATTRIBUTE_STATEMENT = 3;

    private int statementType;
    
    protected SAML_Statement() {
        super();
    }
    
    /**
      * Returns the statement type that this object represents.
      * This is an SAML_Statement class constant.
      *
      * @see #AUTHORIZATION_STATEMENT
      * @see #AUTHENTICATION_STATEMENT
      * 
      */
      
     public int getStatementType() {
         // This base version always returns UNKNOWN_STATEMENT, whatever the subclass; any other
         // type constant can come only from an override.
         return UNKNOWN_STATEMENT;
     }

}
