/*
 * Returns true for blank text or stock filler phrases in English or Bengali, after lowercasing and
 * trimming.
 */
package com.lormedor.ocremote.voice

/**
 * Only edge marks are trimmed, e.g. " Thank you! " becomes "thank you" and matches.
 */
fun isPhantom(text:String):Boolean{val t=text.lowercase().trim().trim('.','!','?',' ','।')
if(t.isBlank())return true
val junk=listOf("thank you","thanks for watching","thank you for watching","subtitles by","you","bye",
"please subscribe","thanks","the end","music","[music]","(music)",
"সাবস্ক্রাইব করুন","চ্যানেলটি সাবস্ক্রাইব করুন","ভিডিওটি দেখার জন্য ধন্যবাদ")
// Prefix checks also catch longer credit lines.
return t in junk||t.startsWith("subtitles by")||t.startsWith("amara.org")}
