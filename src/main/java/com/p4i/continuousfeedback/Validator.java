/*
 * Static input checks for form fields. Each returns false on the first failed rule after showing a
 * long toast that explains it, and returns true otherwise, so callers only branch on the result.
 */
package com.p4i.continuousfeedback;

import android.content.Context;
import android.util.Patterns;
import android.widget.Toast;

public class Validator {
    /**
     * Only emptiness is checked, so a name of a single space passes.
     */
    public static boolean isNameValid(Context currentContext, CharSequence name) {
        //Se contiene qualcosa, è valido
        if (name.toString().isEmpty()) {
            Toast.makeText(currentContext, "Name is empty", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public static boolean isEmailValid(Context currentContext, CharSequence email){
        //Se l'email è vuota, non posso loggare
        if (email.toString().isEmpty()) {
            Toast.makeText(currentContext, "Email is empty", Toast.LENGTH_LONG).show();
            return false;
        }
        //Validazione email
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(currentContext, "Email not valid", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Any non-empty text passes, with no length or character rule.
     */
    public static boolean isPasswordValid(Context currentContext, CharSequence password) {
        //Se la password è vuota, non posso loggare
        if (password.toString().isEmpty()) {
            Toast.makeText(currentContext, "Password is empty", Toast.LENGTH_LONG).show();
            return false;
        }
        //Se contiene qualcosa, è valido
        return true;
    }
}
