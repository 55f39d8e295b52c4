/*
 * With the Russian locale, checks that the start screen and each TranslateHelper call reach the
 * rf_ru paths or the _ru post scripts instead of the default ones.
 */
package com.ixdatix

import com.ixdatix.Utils.TranslateHelper
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

class RussianTest : ServerTest() {
    @Test
    @Config(qualifiers = "ru")
    fun everyCallGoesToItsRussianTwin() {
        answer("rf_ru/get_latest_n.php", "[]")
        answer("rf_ru/get_cat_n.php", "[]")
        startApp()
        // Exactly two requests are expected on start, one for latest and one for categories.
        waitFor { requests.size == 2 }
        assertEquals(setOf("rf_ru/get_latest_n.php?start=0", "rf_ru/get_cat_n.php"), asked().toSet())

        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // A one-byte image part is enough, since only the request path is checked.
        val image = MultipartBody.Part.createFormData("image", "a.png", RequestBody.create(MediaType.parse("image/*"), "x"))
        TranslateHelper.getFormulasInCategory(app, 5, 30).execute()
        TranslateHelper.getFormula(app, 4).execute()
        TranslateHelper.postComm(app, 4, "a", "m", "d").execute()
        TranslateHelper.postFormula(app, image, "t", "a", "r", 5, "d").execute()
        assertEquals(listOf("rf_ru/get_rf_list_n.php?category=5&startFrom=30", "rf_ru/get_formula_n.php?id=4",
            "post_comm_rf_ru.php", "post_formula_ru.php"), asked().drop(2))
    }
}
