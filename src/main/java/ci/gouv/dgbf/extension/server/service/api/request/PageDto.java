package ci.gouv.dgbf.extension.server.service.api.request;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Page demandée : son index, à partir de 0, et sa taille.
 */
@Getter
@AllArgsConstructor
public class PageDto {

    /**
     * Zero-based: index 1 with size 2 starts at the third row.
     */
    private int index;

    private int size;
}
