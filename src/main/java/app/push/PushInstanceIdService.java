package app.push;

import com.google.firebase.iid.j_2;

/**
 * Declares no members, so all behavior comes from the superclass.
 */
public class PushInstanceIdService extends j_2 {
}
