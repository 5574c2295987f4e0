/*
 * Builds and shows a purchase dialog for a set of film codes plus an optional music plan, pricing
 * everything in Colombian pesos. When the device points to another country, it also shows an
 * approximate local amount from a daily-cached exchange-rate table fetched off the UI thread. show
 * lays out the views, then one shared refresh runnable recomputes every label and the pay button's
 * state whenever the pack, the count, the music checkbox or the fetched rates change. Mutable
 * state lives in one-element arrays so lambdas can share and update it. Paying builds a JSON
 * payload and hands it to the caller's Checkout, which either dismisses the dialog or reports an
 * error that unlocks the form.
 */
package com.galsania.clientes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PurchaseDialog {
    /**
     * The dialog passes its own dismiss as done, and an error callback that unlocks the inputs,
     * shows the message and recomputes, so the form stays busy until one of the two is called.
     */
    public interface Checkout { void begin(JSONObject payload, Runnable done, Consumer<String> error); }

    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel; at a density of
     * 2.0, 22 becomes 44.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Shared label factory: size is in scaled units, and every label gets 8dp of vertical padding.
     */
    private static TextView text(Activity activity, String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
        return view;
    }

    /**
     * Solid rounded fill used for the panel, the input and the buttons; the corner radius is given
     * in pixels.
     */
    private static GradientDrawable background(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(18);
        return drawable;
    }

    /**
     * Formats whole pesos with the grouping of the Spanish-Colombia locale, between a dollar-sign
     * prefix and a COP suffix.
     */
    private static String money(long value) {
        return "$" + String.format(java.util.Locale.forLanguageTag("es-CO"), "%,d", value) + " COP";
    }

    /**
     * Takes the first entry whose months field equals the pack length; a null array, non-object
     * entries or no match give 0, which refresh treats as no rate available.
     */
    private static long monthlyRate(JSONArray rates, int packMonths) {
        if (rates == null) return 0;
        for (int i = 0; i < rates.length(); i++) {
            JSONObject rate = rates.optJSONObject(i);
            if (rate != null && rate.optInt("months") == packMonths) return rate.optLong("monthly");
        }
        return 0;
    }

    /**
     * Returns a map of currency code to units per peso, or null on any failure. It is synchronized
     * so concurrent dialogs share one fetch and the cached copy; the cache is reused only when it
     * is under a day old and not stamped in the future, so a clock moved backwards forces a new
     * download.
     */
    private static synchronized JSONObject loadRates(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("alpha-exchange-rates", Activity.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        try {
            long saved = preferences.getLong("updated", 0);
            long age = now - saved;
            if (saved > 0 && age >= 0 && age < 86_400_000L) {
                return new JSONObject(preferences.getString("rates", "{}"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL("https://open.er-api.com/v6/latest/COP").openConnection();
            try {
                // Redirects are refused and both timeouts are short, so a slow or moved endpoint
                // yields null instead of holding the fetch thread for long.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(4_500);
                connection.setReadTimeout(4_500);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                try (InputStream stream = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[2_048];
                    while (true) {
                        int read = stream.read(buffer);
                        if (read == -1) break;
                        // Gives up once the body would exceed 64 KiB, so an oversized reply is
                        // never parsed or cached.
                        if (output.size() + read > 65_536) return null;
                        output.write(buffer, 0, read);
                    }
                    JSONObject payload = new JSONObject(output.toString("UTF-8"));
                    // Only a successful reply based on COP is accepted, since these rates are
                    // later multiplied by peso amounts.
                    if (!"success".equals(payload.optString("result")) || !"COP".equals(payload.optString("base_code"))) return null;
                    JSONObject rates = payload.getJSONObject("rates");
                    // The rates and the fetch time are saved together so the age check above
                    // applies to exactly this table.
                    preferences.edit().putString("rates", rates.toString()).putLong("updated", now).apply();
                    return rates;
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception error) {
            return null;
        }
    }

    public static void show(Activity activity, JSONArray codes, JSONObject order, boolean initialMusic, JSONArray musicRates,
                     boolean renewMusic, Checkout checkout) {
        // More than 10 codes drop the price from 1500 to 1300 each. Access length steps with the
        // count: 5 codes give 5 days, 12 give 15, 25 give 18, 30 or more give 30.
        int pricePerAccount = codes.length() > 10 ? 1300 : 1500;
        int accessDays = codes.length() >= 30 ? 30 : codes.length() >= 20 ? 18 : codes.length() > 10 ? 15 : 5;
        String[][] currencies = {
            {"CO", "COP", "Colombia"}, {"ES", "EUR", "España"}, {"AR", "ARS", "Argentina"}, {"BO", "BOB", "Bolivia"},
            {"BR", "BRL", "Brasil"}, {"CL", "CLP", "Chile"}, {"CR", "CRC", "Costa Rica"}, {"CU", "CUP", "Cuba"},
            {"DO", "DOP", "República Dominicana"}, {"EC", "USD", "Ecuador"}, {"SV", "USD", "El Salvador"},
            {"GT", "GTQ", "Guatemala"}, {"HT", "HTG", "Haití"}, {"HN", "HNL", "Honduras"}, {"MX", "MXN", "México"},
            {"NI", "NIO", "Nicaragua"}, {"PA", "PAB", "Panamá"}, {"PY", "PYG", "Paraguay"}, {"PE", "PEN", "Perú"},
            {"PR", "USD", "Puerto Rico"}, {"UY", "UYU", "Uruguay"}, {"VE", "VES", "Venezuela"}, {"BZ", "BZD", "Belice"},
            {"GY", "GYD", "Guyana"}, {"SR", "SRD", "Surinam"}, {"GF", "EUR", "Guayana Francesa"},
            {"GP", "EUR", "Guadalupe"}, {"MQ", "EUR", "Martinica"}
        };
        // One-element arrays act as mutable cells that listeners, refresh and the rate thread can
        // all change; pack holds the months per package (1, 6 or 12).
        int[] pack = {1};
        AlertDialog[] dialog = new AlertDialog[1];
        boolean[] busy = {false};
        // Generated once per dialog, so paying again after an error sends the same intent id.
        String intentId = UUID.randomUUID().toString().replace("-", "");
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 22), dp(activity, 12), dp(activity, 22), dp(activity, 22));
        root.setBackground(background(0xff14241b));
        // A music-only purchase has no summary line.
        TextView summary = codes.length() > 0 ? text(activity, codes.length() + " películas · "
                + money(pricePerAccount) + " cada una · " + accessDays + " días de acceso", 15, 0xffc2d9ca) : null;

        CheckBox music = new CheckBox(activity);
        music.setText("Añadir plan de Música");
        music.setTextColor(Color.WHITE);
        // With no codes the checkbox is never added to the layout, so it stays checked and the
        // dialog is music-only.
        music.setChecked(initialMusic || codes.length() == 0);
        if (summary != null) root.addView(summary);
        if (codes.length() > 0) root.addView(music);

        LinearLayout musicPane = new LinearLayout(activity);
        musicPane.setOrientation(LinearLayout.VERTICAL);
        root.addView(musicPane);
        musicPane.addView(text(activity, renewMusic ? "Renovar Música" : "Música", 22, Color.WHITE));

        LinearLayout packRow = new LinearLayout(activity);
        musicPane.addView(packRow);
        Button[] packButtons = new Button[3];
        String[] packLabels = {"Por meses", "6 meses", "1 año"};
        int[] packValues = {1, 6, 12};
        TextView monthsTitle = text(activity, "Meses", 14, 0xffb8cfbf);
        musicPane.addView(monthsTitle);
        EditText months = new EditText(activity);
        months.setText("1");
        months.setSingleLine(true);
        months.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        months.setTextColor(Color.WHITE);
        months.setTextSize(20);
        months.setBackground(background(0xff243b2d));
        months.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
        musicPane.addView(months);
        TextView monthlyText = text(activity, "", 14, 0xffb8cfbf);
        TextView totalText = text(activity, "", 23, Color.WHITE);
        TextView errorText = text(activity, "", 14, 0xffffcd83);
        musicPane.addView(monthlyText);
        root.addView(totalText);
        root.addView(text(activity, "Un solo pago. Sin renovación automática.", 13, 0xffa9c5b2));
        root.addView(errorText);
        String networkCountry = "";
        String simCountry;
        // Telephony lookups may throw; a failure leaves the SIM country empty and the network
        // country at whatever was read before the throw.
        try {
            TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
            networkCountry = telephony == null ? "" : telephony.getNetworkCountryIso();
            simCountry = telephony == null ? "" : telephony.getSimCountryIso();
        } catch (RuntimeException error) {
            simCountry = "";
        }
        String deviceCountry = activity.getResources().getConfiguration().getLocales().get(0).getCountry();
        // Local currency comes from the network, then the SIM, then the device locale; Colombia otherwise.
        String[] localCurrency = currencies[0];
        // Each source is tried in turn, and the outer loop stops only when the row found matches
        // that source. Example: a network country of us is not in the table, so the SIM country pe
        // is tried next and picks PEN.
        for (String countryCode : new String[] {networkCountry, simCountry, deviceCountry}) {
            if (countryCode == null || countryCode.isEmpty()) continue;
            for (String[] candidate : currencies) {
                if (candidate[0].equalsIgnoreCase(countryCode)) {
                    localCurrency = candidate;
                    break;
                }
            }
            if (localCurrency[0].equalsIgnoreCase(countryCode)) break;
        }
        // The chosen row holds country code, currency code and display name; only the first two
        // are read.
        String[] currentCurrency = localCurrency;
        TextView conversionText = text(activity, "", 15, 0xffacd7ba);
        root.addView(conversionText);
        TextView creditText = text(activity, "Tasas de ExchangeRate-API", 12, 0xffb8cfbf);
        creditText.setVisibility(View.GONE);
        // Opening the credit link is skipped silently when no app can handle the view intent.
        creditText.setOnClickListener(view -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.exchangerate-api.com")));
            } catch (ActivityNotFoundException ignored) {
            }
        });
        root.addView(creditText);
        // The rate thread fills exchangeRates once. ratesRequested makes the fetch happen at most
        // once per dialog, so a null result is not retried until the dialog is reopened.
        JSONObject[] exchangeRates = new JSONObject[1];
        boolean[] fetchingRates = {false};
        boolean[] ratesRequested = {false};
        Button payButton = new Button(activity);
        payButton.setText(codes.length() == 0 && renewMusic ? "Renovar" : "Comprar");
        payButton.setTextSize(17);
        payButton.setTextColor(0xff082413);
        payButton.setBackground(background(0xff1ed760));
        root.addView(payButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 52)));
        // refresh cannot name itself inside its own body, so the rate thread's callback reaches it
        // through this holder, filled right after it is defined.
        Runnable[] refreshHolder = new Runnable[1];
        Runnable refresh = () -> {
            long value;
            // An empty or non-numeric entry counts as 0, which makes the selection invalid.
            try { value = Long.parseLong(months.getText().toString()); }
            catch (Exception error) { value = 0; }
            // With a 6- or 12-month pack the count is packages, capped so the total never passes
            // 1,200 months: at most 200 six-month packs or 100 yearly ones.
            boolean validSelection = music.isChecked() && value > 0 && value <= 1_200 / pack[0];
            // total is in months: 2 six-month packs give 12.
            long total = validSelection ? value * pack[0] : 0;
            long monthly = monthlyRate(musicRates, pack[0]);
            musicPane.setVisibility(music.isChecked() ? View.VISIBLE : View.GONE);
            monthsTitle.setText(pack[0] == 1 ? "Meses" : "Cantidad de paquetes");
            monthlyText.setText(monthly > 0
                    ? money(monthly) + " por mes" + (total > 0 ? " · " + total + " meses" : "")
                    : "Tarifa no disponible. Reabre la compra al recuperar la conexión.");
            // With music selected but an invalid count or no rate, the total is blanked. Example:
            // 12 codes and 2 six-month packs at monthly rate m show 12 × 1300 + 12 × m pesos.
            totalText.setText(music.isChecked() && (!validSelection || monthly <= 0)
                    ? "" : "Total: " + money(codes.length() * (long) pricePerAccount + total * monthly));
            long cop = codes.length() * (long) pricePerAccount + total * monthly;
            // Conversion is attempted only for a non-peso currency, a positive amount and a total
            // that is actually shown.
            boolean convert = !"COP".equals(currentCurrency[1]) && cop > 0 && totalText.length() > 0;
            conversionText.setVisibility(convert ? View.VISIBLE : View.GONE);
            double conversionRate = exchangeRates[0] == null ? Double.NaN
                    : exchangeRates[0].optDouble(currentCurrency[1], Double.NaN);
            // A currency absent from the table gives NaN, which fails these checks just like a
            // missing table.
            boolean canConvert = convert && conversionRate > 0 && Double.isFinite(conversionRate);
            creditText.setVisibility(canConvert ? View.VISIBLE : View.GONE);
            if (canConvert) {
                Locale locale = new Locale("es", currentCurrency[0]);
                Currency currency = Currency.getInstance(currentCurrency[1]);
                NumberFormat format = NumberFormat.getNumberInstance(locale);
                // Uses the currency's own decimals, for example 2 for EUR and 0 for CLP; the clamp
                // covers the negative value Currency returns for pseudo-currencies.
                int digits = Math.max(0, currency.getDefaultFractionDigits());
                format.setMinimumFractionDigits(digits);
                format.setMaximumFractionDigits(digits);
                // The peso total set above is replaced by the approximate local amount, rounded to
                // those decimals.
                totalText.setText("Total aproximado: " + format.format(cop * conversionRate)
                        + " " + currentCurrency[1]);
                if (music.isChecked() && monthly > 0) {
                    String localMonthly = format.format(monthly * conversionRate) + " " + currentCurrency[1];
                    monthlyText.setText(localMonthly + " aprox. por mes" + (total > 0 ? " · " + total + " meses" : ""));
                }
                conversionText.setText("Wompi confirma el cobro en pesos colombianos. Tu banco aplica la conversión final.");
            } else if (convert) {
                conversionText.setText(fetchingRates[0] ? "Consultando tasa de cambio…"
                        : "Conversión no disponible. Wompi cobra el total en COP.");
                // The first refresh that needs a conversion starts the download on its own thread.
                // The result is applied on the UI thread, where these cells are read, and refresh
                // runs again to redraw with or without rates.
                if (!ratesRequested[0]) {
                    fetchingRates[0] = true;
                    ratesRequested[0] = true;
                    conversionText.setText("Consultando tasa de cambio…");
                    new Thread(() -> {
                        JSONObject rates = loadRates(activity);
                        activity.runOnUiThread(() -> {
                            exchangeRates[0] = rates;
                            fetchingRates[0] = false;
                            refreshHolder[0].run();
                        });
                    }, "alpha-exchange-rate").start();
                }
                // While the fetch is pending, the peso figures are hidden so no unconverted amount
                // is shown.
                if (fetchingRates[0]) {
                    totalText.setText("");
                    monthlyText.setText("");
                }
            }
            // Paying is allowed for films alone, or with music only when the count is valid and a
            // rate exists, and never while a checkout is in progress.
            payButton.setEnabled(!busy[0] && (!music.isChecked() || (validSelection && monthly > 0)));
            for (int i = 0; i < packButtons.length; i++) {
                if (packButtons[i] == null) continue;
                // Highlights the button whose pack length matches the current pack.
                packButtons[i].setTextColor(pack[0] == packValues[i] ? 0xff082413 : Color.WHITE);
                packButtons[i].setBackground(background(pack[0] == packValues[i] ? 0xff1ed760 : 0xff294335));
            }
        };
        refreshHolder[0] = refresh;
        for (int i = 0; i < packLabels.length; i++) {
            // Copied per iteration so each click listener keeps its own pack length.
            int value = packValues[i];
            Button button = new Button(activity);
            packButtons[i] = button;
            button.setText(packLabels[i]);
            button.setTextSize(12);
            packRow.addView(button, new LinearLayout.LayoutParams(0, dp(activity, 46), 1));
            button.setOnClickListener(view -> {
                if (busy[0]) return;
                pack[0] = value;
                // Choosing a pack resets the count to one package; this text change also runs
                // refresh through the watcher.
                months.setText("1");
                refresh.run();
            });
        }
        music.setOnCheckedChangeListener((button, checked) -> refresh.run());
        months.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable value) {}
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { refresh.run(); }
        });
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        // The negative button has no listener, so it only closes the dialog and starts no
        // checkout.
        dialog[0] = new AlertDialog.Builder(activity).setTitle("Tu compra").setView(scroll)
                .setNegativeButton("Volver", null).create();
        payButton.setOnClickListener(view -> {
            if (busy[0]) return;
            try {
                // parseInt throws on empty or too-long input; the catch below turns that into the
                // same message.
                int purchasedMonths = music.isChecked() ? Integer.parseInt(months.getText().toString()) : 0;
                if (music.isChecked() && (purchasedMonths < 1 || purchasedMonths > 1_200 / pack[0])) {
                    errorText.setText("Revisa la cantidad de meses.");
                    return;
                }
                // musicMonths is the total in months (packages times pack length) and
                // packageMonths the pack length; without music the count is 0, so musicMonths is
                // 0.
                JSONObject payload = new JSONObject()
                        .put("intent", intentId)
                        .put("codes", codes)
                        .put("musicMonths", purchasedMonths * pack[0])
                        .put("packageMonths", pack[0]);
                // getInt throws if the order has no id, which is handled by the catch below.
                if (order != null) payload.put("orderId", order.getInt("id"));
                // Inputs are locked before checkout starts so the payload cannot drift from what
                // is shown, and the refresh that follows disables the pay button.
                busy[0] = true;
                months.setEnabled(false);
                music.setEnabled(false);
                errorText.setText("Preparando tu compra…");
                refresh.run();
                // On success the dialog is dismissed; on error the form is unlocked and the
                // message shown.
                checkout.begin(payload, dialog[0]::dismiss, error -> {
                    busy[0] = false;
                    months.setEnabled(true);
                    music.setEnabled(true);
                    errorText.setText(error);
                    refresh.run();
                });
            } catch (Exception error) {
                errorText.setText("Revisa la cantidad de meses.");
            }
        });
        // The first refresh fills every label before the dialog appears and may already start the
        // rate fetch.
        refresh.run();
        dialog[0].show();
    }
}
