/* Stand-in for the IM SDK and its server, which no registry here serves: the server's work done in-process. */
package com.xinbida.wukongim.entity;

public class WKSendOptions {
    public final Header header = new Header();

    public static class Header {
        public boolean syncOnce;
        public boolean noPersist;
        public boolean redDot = true;
    }
}
