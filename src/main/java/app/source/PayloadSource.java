/*
 * Lets a caller read one payload as metadata, as an input stream, or as text.
 */
package app.source;

import java.io.InputStream;

interface PayloadSource {

    parser.Descriptor.Header.Metadata getMetadata();

    InputStream openStream();

    String getText();

}
