/*
 * Describes a metadata source by its ID, name, type, network address and list of channels. The
 * nested enum turns integer codes into source types and back.
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

public class NpMetadataSource
{
    public NpMetadataSource()
    {
        id = new NpID();
        name = new String();
        type = NpMetadataSourceType.NONE;
        // A new source has no address: ip is null and port is 0.
        ip = null;
        port = 0;
        channels = new ArrayList<NpMetadataChannel>();
    }

    public enum NpMetadataSourceType
    {
        NONE(0), POS(1), ACCESS_CONTROL(2), LPR(3);
        private static final int codeNone = 0;
        private static final int codePOS = 1;
        private static final int codeAC = 2;
        private static final int codeLPR = 3;
        /**
         * This default is always replaced by the constructor's code, so every constant reports its
         * own declared number.
         */
        private int code = codePOS;

        private NpMetadataSourceType(int code)
        {
            this.code = code;
        }

        public int GetCode()
        {
            return code;
        }

        /**
         * Maps an integer code to its constant. For example, 3 gives LPR, while an unknown code
         * such as 7 falls through to NONE rather than failing.
         */
        public static NpMetadataSourceType convertToNpMetadataSourceType(int CodeValue)
        {
            switch (CodeValue)
            {
            case codeNone:
                return NONE;
            case codePOS:
                return POS;
            case codeAC:
                return ACCESS_CONTROL;
            case codeLPR:
                return LPR;
            default:
                return NONE;
            }
        }
    }

    public NpID id = null;
    public String name;
    public NpMetadataSourceType type = NpMetadataSourceType.NONE;
    public String ip;
    public long port;
    public List<NpMetadataChannel> channels = null;
}
