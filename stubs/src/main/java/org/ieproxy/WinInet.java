package org.ieproxy;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * Stand-in for the org.ieproxy WinInet JNA mapping (served by no registry): InternetSetOption of
 * wininet.dll with the per-connection option structures, as far as the client uses them.
 */
public interface WinInet extends StdCallLibrary {
    WinInet INSTANCE = Native.load("wininet", WinInet.class, W32APIOptions.DEFAULT_OPTIONS);

    boolean InternetSetOption(Pointer hInternet, int dwOption, Structure lpBuffer, int dwBufferLength);

    boolean InternetSetOption(Pointer hInternet, int dwOption, Pointer lpBuffer, int dwBufferLength);

    @Structure.FieldOrder({ "dwSize", "pszConnection", "dwOptionCount", "dwOptionError", "pOptions" })
    class INTERNET_PER_CONN_OPTION_LIST extends Structure {
        public int dwSize;
        public String pszConnection;
        public int dwOptionCount;
        public int dwOptionError;
        public INTERNET_PER_CONN_OPTION.ByReference pOptions;
    }

    @Structure.FieldOrder({ "dwOption", "Value" })
    class INTERNET_PER_CONN_OPTION extends Structure {
        public int dwOption;
        public INTERNET_PER_CONN_OPTION_VALUE Value;

        public static class ByReference extends INTERNET_PER_CONN_OPTION implements Structure.ByReference {
        }
    }

    class INTERNET_PER_CONN_OPTION_VALUE extends Union {
        public int dwValue;
        public String pszValue;
        public long ftValue;
    }
}
