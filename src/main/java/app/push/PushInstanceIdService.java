/*
 * Declares an instance-ID service subclass that adds no behaviour of its own.
 */
package app.push;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class PushInstanceIdService extends FirebaseInstanceIdService {
}
