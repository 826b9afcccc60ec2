package com.gallerel.j2ee;

import com.gallerel.common.i18n.ProductException;
import com.gallerel.j2ee.msgs.GeneralMessages;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * The key names for constants that will be read from the constants file
 * com/gallerel/j2ee/constants.properties.
 */
public class Constants
{
  /**
   * Key for the company name.
   */
  public static final String IONA_COMPANY_NAME = "iona.company.name";
  /**
   * Name of the product. 
   */
  public static final String PRODUCT_NAME = "product.name";
  /**
   * Version of the product
   */
  public static final String PRODUCT_VERSION = "product.version";
  /**
   * The build number
   */
  public static final String PRODUCT_BUILD_NUMBER = "product.build.number";

  /**
   * Returns the named value from the constants file.
   * @exception ProductException if the file was not found or the value was
   * not found in the file.
   */
  public static String getConstant (final String name)
    throws ProductException
  {
    // Class.getResource resolves the relative name against this class's package, so the file read
    // is com/gallerel/j2ee/constants.properties.
    final URL constants =
      Constants.class.
      getResource(CONSTANTS_FILE_NAME);
    // The file is loaded afresh on every call; nothing is kept between lookups.
    final Properties properties = new Properties();
    if (constants==null)
    {
      throw new ProductException (GeneralMessages.CONSTANTS_FILE_NOT_INITIALISED, CONSTANTS_FILE_NAME);
    }
    try (InputStream stream = constants.openStream())
    {
      properties.load (stream);
    }
    catch (IOException ex)
    {
      throw new ProductException (GeneralMessages.FAILED_TO_OPEN_CONSTANTS_FILE, CONSTANTS_FILE_NAME, ex);
    }
    final String value = properties.getProperty (name);
    // A key present with an empty value returns an empty string; only an absent key throws.
    if (value==null)
    {
      throw new ProductException (GeneralMessages.CONSTANT_NOT_FOUND_IN_CONSTANTS_FILE, name, CONSTANTS_FILE_NAME);
    }
    return value;
  }
  /////////////////////////////////////////////////////////////////////
  //
  // INTERNAL
  //
  /////////////////////////////////////////////////////////////////////

  // The name of the constants file.
  private static final String CONSTANTS_FILE_NAME = "constants.properties";
}
