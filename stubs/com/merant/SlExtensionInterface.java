// Stand-in for the SequeLink JDBC driver's extension interface, which its connections
// implement; no driver is present here, so no connection implements it.
package com.merant;

import java.sql.SQLException;

public interface SlExtensionInterface
{
    void setOemId(String oemId) throws SQLException;
}
