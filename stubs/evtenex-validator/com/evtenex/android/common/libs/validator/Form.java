/*
 * Stand-in for the evtenex Android validator library (not served by any registry): the checks of a
 * form. A field that fails shows its messages as the error of its view; validateAsync runs the
 * checks off the main thread (rules may ask a server) and answers on it.
 */
package com.evtenex.android.common.libs.validator;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Form {

    public interface OnValidationListener {
        void onValidate(boolean isValid);
    }

    private final List<AbstractValidate> mValidates = new ArrayList<>();

    public void addValidates(AbstractValidate validate) {
        mValidates.add(validate);
    }

    public boolean validate() {
        Map<TextView, String> errors = check(texts());
        show(errors);
        return errors.isEmpty();
    }

    public void validateAsync(final OnValidationListener listener) {
        final List<String> texts = texts();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final Map<TextView, String> errors = check(texts);
            main.post(() -> {
                show(errors);
                listener.onValidate(errors.isEmpty());
            });
        }).start();
    }

    /** The texts are read on the main thread, where the views live. */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (AbstractValidate validate : mValidates) {
            texts.add(validate.getSource().getText().toString());
        }
        return texts;
    }

    private Map<TextView, String> check(List<String> texts) {
        Map<TextView, String> errors = new LinkedHashMap<>();
        for (int i = 0; i < mValidates.size(); i++) {
            AbstractValidate validate = mValidates.get(i);
            if (!validate.isValid(texts.get(i)) && !errors.containsKey(validate.getSource())) {
                errors.put(validate.getSource(), validate.getMessages());
            }
        }
        return errors;
    }

    private void show(Map<TextView, String> errors) {
        for (AbstractValidate validate : mValidates) {
            validate.getSource().setError(errors.get(validate.getSource()));
        }
    }
}
