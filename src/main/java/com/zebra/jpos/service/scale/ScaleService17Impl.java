package com.zebra.jpos.service.scale;

import jpos.services.ScaleService17;

/**
 * JavaPOS 1.4 to 1.7 add nothing to the Scale service interface.
 */
public class ScaleService17Impl extends ScaleService13Imp implements ScaleService17 {
}
