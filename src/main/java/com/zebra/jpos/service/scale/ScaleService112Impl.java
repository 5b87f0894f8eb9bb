package com.zebra.jpos.service.scale;

import jpos.services.ScaleService112;

/**
 * JavaPOS 1.10 to 1.12 add nothing to the Scale service interface.
 */
public class ScaleService112Impl extends ScaleService19Imp implements ScaleService112 {
}
