/*
 * Switches EWS request tracing on or off for an ExchangeService. When on, a listener writes each
 * trace to the Android log under the EWSLOG tag, between divider lines. Before logging, it drops
 * the Trace wrapper lines and re-indents the remaining XML. Turning tracing off leaves the
 * listener in place.
 */
package com.brivirix.hd3.api.ews.task;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.misc.ITraceListener;

import org.xml.sax.InputSource;

public class EWSTaskDebug {

    public static void enableEWSLog(ExchangeService service, boolean enable) {
        if (enable) {
            service.setTraceEnabled(true);
            service.setTraceListener(new ITraceListener() {
                @Override
                public void trace(String traceType, String traceMessage) {
                    Log.w("EWSLOG", "-------- -------- -------- -------- -------- -------- -------- -------- -------- -------- ");
                    Log.w("EWSLOG", traceType);
                    BufferedReader reader = new BufferedReader(new StringReader(traceMessage));

                    StringBuilder builder = new StringBuilder();
                    try {
                        while (true) {
                            String stringLine = reader.readLine();
                            if (stringLine == null) {
                                break;
                            }

                            // Removing the wrapper lines leaves only the message body, so the text
                            // given to format is the inner XML document rather than the trace
                            // envelope.
                            if (stringLine.startsWith("<Trace") || stringLine.startsWith("</Trace")) {
                                continue;
                            }

                            builder.append(stringLine).append('\n');
                        }

                        // If the body cannot be parsed, format returns it as is, so the trace is
                        // still logged, just without re-indenting.
                        String prettyString = format(builder.toString());
                        reader = new BufferedReader(new StringReader(prettyString));
                        // Output goes to the log one line at a time, so each log entry holds one
                        // line of the formatted XML.
                        while (true) {
                            String stringLine = reader.readLine();
                            if (stringLine == null) {
                                break;
                            }

                            Log.w("EWSLOG", stringLine);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.w("EWSLOG", "-------- -------- -------- -------- -------- -------- -------- -------- -------- -------- ");
                }
            });
        } else {
            service.setTraceEnabled(false);
        }
    }

    /**
     * Runs an identity transform with indenting switched on and an indent width of two spaces, set
     * through the Apache indent-amount property, which only transformers that recognise it apply.
     * Both the input bytes and the output string use the platform default charset.
     */
    private static String format(String xml) {
        try {
            final Transformer serializer = SAXTransformerFactory.newInstance().newTransformer();

            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            final Source xmlSource = new SAXSource(new InputSource(new ByteArrayInputStream(xml.getBytes())));

            final StreamResult res = new StreamResult( new ByteArrayOutputStream() );
            serializer.transform(xmlSource, res);

            return new String(((ByteArrayOutputStream)res.getOutputStream()).toByteArray());
        } catch(Exception e) {
            return xml;
        }
    }
}
