/* Stand-in for the SIP stack's native libraries (libstlport_shared, libpjsipjni): empty, so that
   System.loadLibrary finds them; the Java stand-in in stubs/android/org/pjsip does the work. */
