// Stand-in for the national system's document route (NRLAIS, com.intaps.nrlais), which cannot be
// had here. APIUploadQCData only names it for its logger, so it is empty.
package com.intaps.nrlais.controller.routes.api;

public class APIGetDocument {
}
