// Stand-in for the OMG GIOP module's MsgType_1_1 enum (IDL enum mapping; GIOP message types
// of the CORBA specification), which the served ORB API jar lacks.
package org.omg.GIOP;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.portable.IDLEntity;

/**
 * The eight constants each register themselves in s_values under their value as they are built, so
 * from_int returns the matching constant and throws BAD_PARAM outside 0 to 7.
 */
public class MsgType_1_1 implements IDLEntity
{
    public static final int _Request = 0;
    public static final int _Reply = 1;
    public static final int _CancelRequest = 2;
    public static final int _LocateRequest = 3;
    public static final int _LocateReply = 4;
    public static final int _CloseConnection = 5;
    public static final int _MessageError = 6;
    public static final int _Fragment = 7;

    private static final MsgType_1_1[] s_values = new MsgType_1_1[8];

    public static final MsgType_1_1 Request = new MsgType_1_1(_Request);
    public static final MsgType_1_1 Reply = new MsgType_1_1(_Reply);
    public static final MsgType_1_1 CancelRequest = new MsgType_1_1(_CancelRequest);
    public static final MsgType_1_1 LocateRequest = new MsgType_1_1(_LocateRequest);
    public static final MsgType_1_1 LocateReply = new MsgType_1_1(_LocateReply);
    public static final MsgType_1_1 CloseConnection = new MsgType_1_1(_CloseConnection);
    public static final MsgType_1_1 MessageError = new MsgType_1_1(_MessageError);
    public static final MsgType_1_1 Fragment = new MsgType_1_1(_Fragment);

    private int m_value;

    protected MsgType_1_1(int value) {
        m_value = value;
        s_values[value] = this;
    }

    public int value() {
        return m_value;
    }

    public static MsgType_1_1 from_int(int value) {
        if (value < 0 || value >= s_values.length) {
            throw new BAD_PARAM();
        }
        return s_values[value];
    }
}
