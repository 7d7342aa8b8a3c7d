/*
 * Shared base for the authentication screens. onCreate loads one common layout and binds the
 * toolbar, the three fields with their layouts, the texts, the buttons and the progress view. It
 * then wires the submit button and calls the subclass's setup(). A tap on submit hides the
 * keyboard, clears old errors and calls onSubmit(). Subclasses read input with text(), check it
 * with validEmail(), lock the form with busy() around network calls, and report the outcome with
 * showError() or showOk().
 */
package com.jalvenia.app.ui;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jalvenia.app.R;

/**
 * Base commune des écrans d'authentification : champs, bouton d'envoi,
 * indicateur de chargement et zone de message.
 */
abstract class AuthBase extends AppCompatActivity {

    /**
     * All of these are bound in onCreate before setup() runs, so subclasses can use them from
     * setup() onward.
     */
    protected TextInputEditText email, pass, pass2;
    protected TextInputLayout tilEmail, tilPass, tilPass2;
    protected TextView heading, intro, message;
    protected MaterialButton submit, link1, link2;
    private View progress;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_auth);
        MaterialToolbar bar = findViewById(R.id.toolbar);
        bar.setNavigationOnClickListener(v -> finish());
        bar.setTitle(R.string.app_name);

        tilEmail = findViewById(R.id.til_email);
        tilPass = findViewById(R.id.til_pass);
        tilPass2 = findViewById(R.id.til_pass2);
        email = findViewById(R.id.email);
        pass = findViewById(R.id.pass);
        pass2 = findViewById(R.id.pass2);
        heading = findViewById(R.id.heading);
        intro = findViewById(R.id.intro);
        message = findViewById(R.id.message);
        submit = findViewById(R.id.submit);
        link1 = findViewById(R.id.link1);
        link2 = findViewById(R.id.link2);
        progress = findViewById(R.id.progress);

        // Errors are cleared before onSubmit(), so any field or message error that the subclass
        // sets during validation stays visible.
        submit.setOnClickListener(v -> {
            UiUtil.hideKeyboard(this);
            clearErrors();
            onSubmit();
        });
        // setup() runs last so that every view reference is already bound when the subclass
        // configures its texts and fields.
        setup();
    }

    /** Configure les textes / champs propres à chaque écran. */
    protected abstract void setup();

    /** Appelée au clic sur le bouton d'envoi, après effacement des erreurs. */
    protected abstract void onSubmit();

    protected String text(TextInputEditText field) {
        // Returns an empty string instead of null when the field has no editable, so callers can
        // trim or test isEmpty() directly.
        return field.getText() == null ? "" : field.getText().toString();
    }

    protected boolean validEmail(String e) {
        // matches() requires the whole string to fit the platform email pattern, so untrimmed
        // input with surrounding spaces is rejected.
        return Patterns.EMAIL_ADDRESS.matcher(e).matches();
    }

    /** Verrouille/déverrouille le formulaire pendant l'appel réseau. */
    protected void busy(boolean b) {
        submit.setEnabled(!b);
        // INVISIBLE rather than GONE keeps the indicator's space reserved, so the form does not
        // shift when loading starts or stops.
        progress.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
    }

    /** Affiche une erreur en couleur, précédée de ❌. */
    protected void showError(String msg) {
        message.setTextColor(getColor(R.color.mk_error));
        message.setText("❌ " + msg);
        message.setVisibility(View.VISIBLE);
    }

    protected void showOk(String msg) {
        message.setTextColor(getColor(R.color.mk_green));
        message.setText(msg);
        message.setVisibility(View.VISIBLE);
    }

    private void clearErrors() {
        tilEmail.setError(null);
        tilPass.setError(null);
        tilPass2.setError(null);
        // GONE removes the message area from the layout; showError and showOk make it visible
        // again.
        message.setVisibility(View.GONE);
    }
}
