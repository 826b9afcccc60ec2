/*
 * Element names and message text for the Connector 1.0 deployment descriptor (ra.xml), which
 * ConnectorDD implements so it can use them unqualified. Its initDD method checks that the root is
 * named CONNECTOR, reads child text by these tag names, and collects repeated entries with DOM
 * getElementsByTagName, which matches XML names exactly and case-sensitively.
 */
package com.hp.mwlabs.j2ee.resource.connector.repository;

public interface ConnectorDDConstants
{
  // DTD constants
  String PUBLICID = "-//Sun Microsystems, Inc.//DTD Connector 1.0//EN";
  String SYSTEMID = "http://java.sun.com/dtd/connector_1_0.dtd";

  // DD related Constants
  String CONNECTOR = "connector";
  String RESOURCEADAPTER = "resourceadapter";
  String AUTH_MECHANISM = "authentication-mechanism";
  String CREDENTIAL_INTERFACE = "credential-interface";
  String AUTH_MECH_TYPE = "authentication-mechanism-type";
  String CONNECTIONFACTORY_INTERFACE = "connectionfactory-interface";
  String CONNECTIONFACTORY_IMPL_CLASS = "connectionfactory-impl-class";
  String CONNECTION_INTERFACE = "connection-interface";
  String CONNECTION_IMPL_CLASS = "connection-impl-class";
  String CONFIG_PROPERTY = "config-property";
  String CONFIG_PROPERTY_NAME = "config-property-name";
  String CONFIG_PROPERTY_TYPE = "config-property-type";
  String CONFIG_PROPERTY_VALUE = "config-property-value";
  String DISPLAY_NAME = "display-name";
  String DESCRIPTION = "description";
  String EIS_TYPE = "eis-type";
  String ICON = "icon";
  String LARGE_ICON = "large-icon";
  String SMALL_ICON = "small-icon";
  String MANAGEDCONNECTIONFACTORY_CLASS = "managedconnectionfactory-class";
  String REAUTHENTICATION_SUPPORT = "reauthentication-support";
  String LICENSE = "license";
  String LICENSE_REQUIRED = "license-required";
  String SPEC_VERSION = "spec-version";
  String SECURITY_PERMISSION = "security-permission";
  String SECURITY_PERMISSION_SPEC = "security-permission-spec";
  String TRANSACTION_SUPPORT = "transaction-support";
  String VENDOR_NAME = "vendor-name";
  String VERSION = "version";

  /**
   * Appended to a missing required tag's name, which starts the exception message, e.g.
   * "transaction-support element undefined in deployment descriptor."; the leading space separates
   * the two parts.
   */
  String DD_ELEMENT_UNDEFINED = " element undefined in deployment descriptor.";

  // DD constants
  String DD_TX_SUPPORT_NONE = "NoTransaction";
  String DD_TX_SUPPORT_LOCAL = "LocalTransaction";
  String DD_TX_SUPPORT_XA = "XATransaction";
}
