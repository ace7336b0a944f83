/*
 * Shows a scrollable explanation page built entirely in code, with a title, a long message and a
 * button that closes the activity. The message tells the user which daily values are read from
 * Health Connect, that they and the recent snapshots stay on the phone, what the optional
 * background-read permission changes, and how to turn off sync or revoke access. The scroll view
 * pads itself by the system bar and cutout insets, so the content stays clear of them.
 */
package ru.ralvevio.diary;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class HealthRationaleActivity extends Activity {
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Converts 24 dp to pixels. For example, at density 2.75 this gives 66 px, and the same value
    // pads the page and spaces the message.
    int padding = Math.round(24 * getResources().getDisplayMetrics().density);
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(padding, padding, padding, padding);

    TextView title = new TextView(this);
    title.setText("Данные активности в Балансе");
    title.setTextSize(24);
    page.addView(title);

    TextView message = new TextView(this);
    message.setTextSize(17);
    message.setPadding(0, padding, 0, padding);
    message.setText("Баланс с вашего разрешения читает из Health Connect шаги, активные калории и "
        + "расстояние за день. Эти показатели помогают следить за активностью рядом с дневником "
        + "питания. Активные калории не являются основным обменом.\n\n"
        + "Данные и последние 30 дневных снимков хранятся только в приложении на телефоне. Они не "
        + "отправляются на сервер и не используются для рекламы. Баланс не изменяет записи Health "
        + "Connect. Источник и точность зависят от приложения, передающего данные часов.\n\n"
        + "Дополнительное разрешение фонового чтения позволяет системе периодически обновлять данные. "
        + "Без него обновление происходит при открытии Баланса. Время фонового запуска зависит от "
        + "настроек энергосбережения телефона.\n\nВ Балансе можно отключить синхронизацию и очистить её локальный кэш. "
        + "Разрешения отдельно отзываются в настройках Health Connect. Дневник и ручной ввод работают "
        + "без Health Connect.");
    page.addView(message);

    Button ok = new Button(this);
    ok.setText("Понятно");
    // Uses a minimum height of 52 dp, converted to pixels the same way as the padding.
    ok.setMinHeight(Math.round(52 * getResources().getDisplayMetrics().density));
    ok.setOnClickListener(view -> finish());
    page.addView(ok);

    ScrollView scroll = new ScrollView(this);
    scroll.setOnApplyWindowInsetsListener((view, insets) -> {
      // On API 30 and later, reads the typed insets for system bars and the display cutout; older
      // versions fall back to the system-window inset getters.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      }
      // Returns the insets unconsumed, so child views still receive them.
      return insets;
    });
    scroll.addView(page);
    setContentView(scroll);
    // Asks for insets again after the content is set, so the listener runs for the first layout.
    scroll.requestApplyInsets();
  }
}
