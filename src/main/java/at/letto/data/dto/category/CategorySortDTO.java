/*
 * Plain data holder for one category entry; name starts as an empty string, not null.
 */
package at.letto.data.dto.category;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Kategorie (sortierte Liste) */
@Getter @Setter @NoArgsConstructor
public class CategorySortDTO {
    private int id;
    private String name = "";
    private int parentId;
}
