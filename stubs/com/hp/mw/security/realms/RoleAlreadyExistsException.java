// Stand-in for the outside realm administration API: a localized exception whose message is
// a code in the bundle named by the realm class.
package com.hp.mw.security.realms;

import com.hp.mw.common.lang.LocalizedException;

public class RoleAlreadyExistsException extends LocalizedException
{
    public RoleAlreadyExistsException(String cls, String code, Object param0) {
        super(cls, code, new Object[] { param0 }, null);
    }
}
