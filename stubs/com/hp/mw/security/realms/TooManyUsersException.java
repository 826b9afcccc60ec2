// Stand-in for the outside realm administration API: a user query that hit its limit. The
// message is a code in the bundle named by the realm class, with the limit ({0}) and the users
// found up to it ({1}).
package com.hp.mw.security.realms;

import com.hp.mw.common.lang.LocalizedException;

import java.util.Arrays;

public class TooManyUsersException extends LocalizedException
{
    public TooManyUsersException(String cls, String code, int limit, String[] users) {
        super(cls, code, new Object[] { Integer.valueOf(limit), Arrays.toString(users) }, null);
    }
}
