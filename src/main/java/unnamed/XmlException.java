/*
 * A parser exception whose message joins the given text, the parser position and the cause,
 * leaving out each null part. When a cause is set, printStackTrace prints the cause's trace in
 * place of its own.
 */
package unnamed;

public final class XmlException extends org.xmlpull.v1.XmlPullParserException {
    private Throwable cause;

    static {
        Logger.getLogger("XmlParser");
    }

    public XmlException(String message)
    {
        super(message);
    }

    public XmlException(String message, org.xmlpull.v1.XmlPullParser xpp, Throwable cause)
    {
        super((new StringBuffer()).append(message != null ? (new StringBuffer()).append(message).append(" ").toString() : "").append(xpp != null ? (new StringBuffer()).append("(position:").append(xpp.getPositionDescription()).append(") ").toString() : "").append(cause != null ? (new StringBuffer()).append("caused by: ").append(cause).toString() : "").toString());
        this.cause = cause;
    }

    public final void printStackTrace()
    {
        if(cause == null)
            super.printStackTrace();
        else
        {
            // Locking System.err keeps this trace from interleaving with other output that locks
            // it too.
            synchronized(System.err)
            {
                cause.printStackTrace();
            }
        }
    }
}
