/*
 * Stand-in for Windows' MAPI32.DLL (Simple MAPI), for mail.MAPIMailer on Linux. It exports only
 * MAPISendMail, with the MapiMessage / MapiRecipDesc / MapiFileDesc layout of the Simple MAPI
 * documentation (ULONG = 32 bit, LHANDLE/ULONG_PTR = pointer-sized). Instead of opening a compose
 * window it appends what it was handed, as "key: value" lines, to the file named by the
 * environment variable MAPI_STUB_OUT (default: mapi-stub.txt next to this library), and
 * returns SUCCESS_SUCCESS (0), or MAPI_E_FAILURE (2) when that file cannot be written.
 *
 * Build (JNA maps "MAPI32" to libMAPI32.so; point -Djna.library.path at the directory):
 *   mkdir -p target/stubs && gcc -shared -fPIC -o target/stubs/libMAPI32.so stubs/mapi/mapi32.c
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef uint32_t ULONG;
typedef ULONG FLAGS;
typedef uintptr_t ULONG_PTR;
typedef ULONG_PTR LHANDLE;
typedef char *LPSTR;
typedef void *LPVOID;

typedef struct {
  ULONG ulReserved;
  ULONG ulRecipClass; /* MAPI_ORIG 0, MAPI_TO 1, MAPI_CC 2, MAPI_BCC 3 */
  LPSTR lpszName;
  LPSTR lpszAddress;
  ULONG ulEIDSize;
  LPVOID lpEntryID;
} MapiRecipDesc;

typedef struct {
  ULONG ulReserved;
  ULONG flFlags;
  ULONG nPosition;
  LPSTR lpszPathName;
  LPSTR lpszFileName;
  LPVOID lpFileType;
} MapiFileDesc;

typedef struct {
  ULONG ulReserved;
  LPSTR lpszSubject;
  LPSTR lpszNoteText;
  LPSTR lpszMessageType;
  LPSTR lpszDateReceived;
  LPSTR lpszConversationID;
  FLAGS flFlags;
  MapiRecipDesc *lpOriginator;
  ULONG nRecipCount;
  MapiRecipDesc *lpRecips;
  ULONG nFileCount;
  MapiFileDesc *lpFiles;
} MapiMessage;

static const char *str(const char *s) { return s ? s : ""; }

ULONG MAPISendMail(LHANDLE lhSession, ULONG_PTR ulUIParam, MapiMessage *lpMessage, FLAGS flFlags, ULONG ulReserved) {
  static const char *classes[] = {"orig", "to", "cc", "bcc"};
  const char *name = getenv("MAPI_STUB_OUT");
  char path[4096] = "mapi-stub.txt";
  Dl_info info;
  FILE *out;
  ULONG i;
  if (name && *name) {
    snprintf(path, sizeof path, "%s", name);
  } else if (dladdr((void *) MAPISendMail, &info) && info.dli_fname && strrchr(info.dli_fname, '/')) {
    snprintf(path, sizeof path, "%.*s/mapi-stub.txt", (int) (strrchr(info.dli_fname, '/') - info.dli_fname), info.dli_fname);
  }
  out = fopen(path, "a");
  if (!out) {
    return 2;
  }
  fprintf(out, "flags: %u\nsubject: %s\ntext: %s\n", flFlags, str(lpMessage->lpszSubject), str(lpMessage->lpszNoteText));
  for (i = 0; i < lpMessage->nRecipCount; i++) {
    MapiRecipDesc *r = &lpMessage->lpRecips[i];
    fprintf(out, "%s: %s <%s>\n", r->ulRecipClass < 4 ? classes[r->ulRecipClass] : "?", str(r->lpszName), str(r->lpszAddress));
  }
  for (i = 0; i < lpMessage->nFileCount; i++) {
    MapiFileDesc *f = &lpMessage->lpFiles[i];
    fprintf(out, "file: %s as %s\n", str(f->lpszPathName), str(f->lpszFileName));
  }
  fclose(out);
  return 0;
}
