package com.hp.mw.resource;

import java.security.Principal;

/**
 * A principal identified only by its name.
 */
public class ResourcePrincipal implements Principal
{
  private String m_name;

  //
  // Constructor for this Principal class.
  // name = The unique name for this user.
  //
  public ResourcePrincipal( String name )
  {
    m_name = name;
  }

  //
  // The equals methond for this principal.
  // another = The object to compare.
  // return = True if the obect is of type ResourcePrincipal and has the same name.
  //
  public boolean equals( Object another )
  {
    // Equal exactly when the other object is a ResourcePrincipal with an equal name, matching
    // hashCode, which uses the name's hash.
    if( another instanceof ResourcePrincipal )
    {
      return (((ResourcePrincipal)another).getName().equals(this.getName()));
    }
    else
    {
      return false;
    }
  }

  //
  // Converts the principle into a string representation.
  // return = The ResourcePrincipal plus the name.
  //
  public String toString()
  {
    // Example output for the name dbuser: "ResourcePrincipal: dbuser".
    return new StringBuffer("ResourcePrincipal: ").append(this.getName()).toString();
  }

  //
  // Generates a hashcode value for the object.
  // return = The hashcode of the name field.
  //
  public int hashCode()
  {
    return this.getName().hashCode();
  }

  //
  // Gets the name field of the object.
  // return = The name field of this principal.
  //
  public String getName()
  {
    return m_name;
  }
}
