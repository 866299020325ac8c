/*
 * Lets the user see and edit the number before WhatsApp opens. The field is filled from the NUMBER
 * extra, and the button passes the edited text to CallLogsHelper.sendWhatsApp.
 */
package cyteno.com.fastcall.confirm_whatsapp

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import cyteno.com.fastcall.R
import cyteno.com.fastcall.util.CallLogsHelper

/**
 * Shows the number that WhatsApp will open, so the user can confirm or fix it first.
 */
class ConfirmWhatsappActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.confirm_whatsapp_activity)
        supportActionBar?.hide()

        val numberEditText = findViewById<EditText>(R.id.number)
        numberEditText.setText(intent.getStringExtra("NUMBER"))

        findViewById<Button>(R.id.button).setOnClickListener {
            // Passing false goes straight to the link with no further confirmation. A false
            // result, such as for text with no digits, keeps the screen open so the number can be
            // fixed.
            if (CallLogsHelper.sendWhatsApp(this, numberEditText.text.toString(), false)) {
                finish()
            }
        }
    }

}
