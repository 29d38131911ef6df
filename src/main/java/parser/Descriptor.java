package parser;

/** A payload's descriptor; its header carries the metadata a PayloadSource supplies. */
public class Descriptor {
    public static class Header {
        public static class Metadata {
        }
    }
}
