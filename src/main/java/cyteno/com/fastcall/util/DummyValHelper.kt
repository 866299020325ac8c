package cyteno.com.fastcall.util

class DummyValHelper {
    companion object {
        fun getNextDummyName(num: Int): String {
            val baseNamesArrayList = listOf(
                "Vivek",
                "Amanda",
                "Binjamin",
                "John",
                "Mary",
                "Aaeena",
                "Lendura",
                "Peshbuddin",
                "Pankhudi",
                "Ish"
            )

            // Wrap counters beyond the last index back into the list
            var currentCounter = num
            if (currentCounter > baseNamesArrayList.size - 1) {
                // Reduces modulo 10: num 12 gives index 2 ("Binjamin").
                currentCounter %= baseNamesArrayList.size
            }

            // A negative num is never wrapped and fails here.
            return baseNamesArrayList[currentCounter]
        }
    }
}
