/*
 * Lets the user edit a card's holder, number, month and year, kept in the app-private file
 * "card_data" as one comma-separated line. onCreate attaches the number formatter, then reads the
 * file and splits it on commas into the four fields. The save button joins the fields back with
 * commas and overwrites the file. CardFormat keeps the number field grouped in blocks of four
 * digits separated by spaces. Leaving by the toolbar home arrow or the back key simply finishes.
 */
package com.gallevio.mangiamos

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.io.FileInputStream

class EditarMetodosActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editar_metodos)
        try{
            //obtenemos los datos de la tarjeta de credito / débito
            findViewById<TextInputEditText>(R.id.txtTarjeta).addTextChangedListener(CardFormat())
            // If the file does not exist this throws, and the catch below leaves every field
            // empty. A line with fewer than four comma parts fails at the index that is missing,
            // after the earlier fields have already been filled.
            val inputStream: FileInputStream = applicationContext.openFileInput("card_data")
            var cardData = ""
            inputStream.bufferedReader().forEachLine {
                // Lines are rejoined with "\n", so a multi-line file comes back as it was written.
                cardData += if (cardData.isEmpty()) it else "\n" + it
            }
            val cardString = cardData.split(",")
            findViewById<TextInputEditText>(R.id.txtTitular).setText(cardString[0])
            findViewById<TextInputEditText>(R.id.txtTarjeta).setText(cardString[1])
            findViewById<TextInputEditText>(R.id.txtMes).setText(cardString[2])
            findViewById<TextInputEditText>(R.id.txtYear).setText(cardString[3])
        }catch (ex:Exception){
            // Si no hay datos guardados los campos quedan vacios
        }
        findViewById<Button>(R.id.btnGuardarTarjeta).setOnClickListener{
            try{
                // The number is stored as shown on screen, including the spaces CardFormat
                // inserted, e.g. "1234 5678".
                val cardString =
                    findViewById<TextInputEditText>(R.id.txtTitular).text.toString() + "," +
                    findViewById<TextInputEditText>(R.id.txtTarjeta).text.toString() + "," +
                    findViewById<TextInputEditText>(R.id.txtMes).text.toString() + "," +
                    findViewById<TextInputEditText>(R.id.txtYear).text.toString()
                //Almacenamos los datos de la tarjeta del usuario
                applicationContext.openFileOutput("card_data", Context.MODE_PRIVATE).use {
                    it.write(cardString.toByteArray())
                }
                Toast.makeText(applicationContext, "Tarjeta guardada", Toast.LENGTH_LONG).show()
            }catch (ex:Exception){
                //Si hubo algun error lo informamos al usuario
                Toast.makeText(applicationContext, "Ocurrio un error " + ex.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    class CardFormat : TextWatcher {

        private val space = ' '; // Separador entre cada grupo de 4 digitos

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int){

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                       after: Int) {

        }

        /**
         * Edits made to s here call afterTextChanged again. The nested call sees text that is
         * already grouped and makes no further change.
         */
        override fun afterTextChanged(s: Editable) {
            // Remueve los espacios fuera de lugar en la cadena de texto
            var i = 0
            while (i < s.length) {
                if (space == s[i]) {
                    // A space is kept only at indices 4, 9, 14 and so on, and never as the last
                    // character. For example, "1234 " after deleting the 5 becomes "1234".
                    if ((i + 1) % 5 != 0 || i + 1 == s.length) {
                        s.delete(i, i + 1)
                        // No increment after a delete, because the next character has moved into
                        // index i.
                        continue
                    }
                }
                i++
            }

            // Inserta un espacio cada 4 dígitos
            i = 4
            while (i < s.length) {
                val c = s[i]
                // Only a digit gets a space before it. Typing "12345" gives "1234 5", and the loop
                // then jumps to index 9, past the end.
                if ("0123456789".indexOf(c) >= 0) {
                    s.insert(i, "" + space)
                }
                i += 5
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when(keyCode){
            KeyEvent.KEYCODE_BACK->{
                //Implementamos la funcion del boton "regresar" del dispositivo
                this.onBackPressed()
            }
        }
        // The back key is not consumed here, so super.onKeyDown still receives it after
        // onBackPressed has called finish().
        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        finish()
    }
}
