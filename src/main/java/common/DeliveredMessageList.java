package common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The ids of the push messages that a push handler reports as delivered.
 */
public class DeliveredMessageList extends ArrayList<String> implements Serializable {
}
