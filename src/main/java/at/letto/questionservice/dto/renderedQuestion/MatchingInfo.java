/*
 * Holds six lists of InputAnswer entries for one matching view; Lombok adds getters, setters and
 * an empty constructor, and every list starts null.
 */
package at.letto.questionservice.dto.renderedQuestion;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public
class MatchingInfo {
    private List<InputAnswer> left;
    private List<InputAnswer> leftUnsorted;
    private List<InputAnswer> openLeft;
    private List<InputAnswer> right;
    private List<InputAnswer> openRight;
    private List<InputAnswer> answered;
}
