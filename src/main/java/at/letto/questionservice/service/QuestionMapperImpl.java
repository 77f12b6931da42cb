/*
 * Converts a question tree between two DTO families in both directions. The map overloads turn
 * question, subquestion, answer, text, file, dataset and comment DTOs into their render
 * counterparts, and the mapDto overloads turn render objects back. Every conversion first asks the
 * shared CycleAvoidingMappingContext for a target already built for the same source. It registers
 * each new target before its children are converted, so a child that points back to its parent can
 * be handed that same target. One context has to be threaded through a whole tree conversion so
 * that every lookup sees every earlier registration.
 */
package at.letto.questionservice.service;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.KompetenzSubquestionDTO;
import at.letto.data.dto.question.MoodleFileDTO;
import at.letto.data.dto.question.MoodleTextDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.dto.question.list.QuestionCommentDTO;
import at.letto.data.mapper.CycleAvoidingMappingContext;
import at.letto.question.dto.AnswerRenderDTO;
import at.letto.question.dto.DatasetrenderDTO;
import at.letto.question.dto.KompetenzSqRenderDTO;
import at.letto.question.dto.QuestionFileDTO;
import at.letto.question.dto.QuestionKommentarDTO;
import at.letto.question.dto.QuestionRenderDTO;
import at.letto.question.dto.QuestionTextDTO;
import at.letto.question.dto.SubQuestionRenderDTO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps no state of its own; all memory of what has already been converted lives in the context
 * argument. One instance can therefore serve many calls, but a context reused across two
 * conversions would make the lookups return targets registered during the earlier one.
 */
public class QuestionMapperImpl implements QuestionMapper {

    /**
     * Builds a QuestionRenderDTO from a QuestionDTO, copying scalar properties as they are and
     * converting nested lists and the comment through the helpers below. Because the empty target
     * is registered before the helpers run, their elements resolve their parent back to this same
     * object. Example: question Q holds subquestion S whose parent is Q. The call stores Q→R, maps
     * S and stores S→SR, then S's parent lookup finds R, so SR.parent is R and R.subQuestions
     * holds SR, with no second copy of Q.
     */
    @Override
    public QuestionRenderDTO map(QuestionDTO q, CycleAvoidingMappingContext context) {
        // The lookup runs before the null check, so a null question is passed to the context as
        // well; only when that yields nothing does a null source give a null result.
        QuestionRenderDTO target = context.getMappedInstance( q, QuestionRenderDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( q == null ) {
            return null;
        }

        QuestionRenderDTO questionRenderDTO = new QuestionRenderDTO();
        // Must come before any nested mapping; stored any later, the parent calls made by
        // subquestions, texts and datasets would find no entry and start a new conversion of this
        // same question.
        context.storeMappedInstance( q, questionRenderDTO );

        questionRenderDTO.setMaxima( q.getMaxima() );
        questionRenderDTO.setSendToParser( q.isSendToParser() );
        questionRenderDTO.setId( q.getId() );
        questionRenderDTO.setUseSymbolicMode( q.isUseSymbolicMode() );
        questionRenderDTO.setIdCategory( q.getIdCategory() );
        questionRenderDTO.setName( q.getName() );
        questionRenderDTO.setPunkte( q.getPunkte() );
        questionRenderDTO.setAbzug( q.getAbzug() );
        questionRenderDTO.setAbzugMax( q.getAbzugMax() );
        questionRenderDTO.setHidden( q.getHidden() );
        questionRenderDTO.setTag( q.getTag() );
        questionRenderDTO.setNoAutoCorrect( q.getNoAutoCorrect() );
        questionRenderDTO.setUsecase( q.getUsecase() );
        questionRenderDTO.setStreng( q.isStreng() );
        questionRenderDTO.setRandomDataset( q.isRandomDataset() );
        questionRenderDTO.setKonstanteMitProzent( q.isKonstanteMitProzent() );
        questionRenderDTO.setSynchronize( q.getSynchronize() );
        questionRenderDTO.setSingle( q.getSingle() );
        questionRenderDTO.setShuffleAnswers( q.getShuffleAnswers() );
        questionRenderDTO.setAnswerNumbering( q.getAnswerNumbering() );
        questionRenderDTO.setUnitGradingType( q.getUnitGradingType() );
        questionRenderDTO.setUnitPenalty( q.getUnitPenalty() );
        questionRenderDTO.setShowUnits( q.getShowUnits() );
        questionRenderDTO.setUnitsLeft( q.getUnitsLeft() );
        questionRenderDTO.setAddDocumentsPossible( q.isAddDocumentsPossible() );
        questionRenderDTO.setMaximaAngabe( q.getMaximaAngabe() );
        questionRenderDTO.setResponseFormat( q.getResponseFormat() );
        questionRenderDTO.setResponseFieldLines( q.getResponseFieldLines() );
        questionRenderDTO.setAttachments( q.getAttachments() );
        questionRenderDTO.setQuestionType( q.getQuestionType() );
        questionRenderDTO.setPlugins( q.getPlugins() );
        // Each list helper registers the list and then its elements in the same context, so an
        // element reached again through another path resolves to the object created here.
        questionRenderDTO.setDatasetDefinitions( datasetDefinitionDTOListToDatasetrenderDTOList( q.getDatasetDefinitions(), context ) );
        questionRenderDTO.setSubQuestions( subQuestionDTOListToSubQuestionRenderDTOList( q.getSubQuestions(), context ) );
        questionRenderDTO.setMoodleTexte( moodleTextDTOListToQuestionTextDTOList( q.getMoodleTexte(), context ) );
        questionRenderDTO.setLicenceKey( q.getLicenceKey() );
        questionRenderDTO.setIdUser( q.getIdUser() );
        // The comment object carries no back-reference to the question; it goes through the
        // context only so that a comment instance met twice maps to one target.
        questionRenderDTO.setQuestionComment( questionCommentDTOToQuestionKommentarDTO( q.getQuestionComment(), context ) );
        questionRenderDTO.setMd5( q.getMd5() );
        questionRenderDTO.setUnits( q.getUnits() );
        questionRenderDTO.setQuestionInfo( q.getQuestionInfo() );
        questionRenderDTO.setPreCalc( q.isPreCalc() );
        questionRenderDTO.setMaximaChanged( q.isMaximaChanged() );
        questionRenderDTO.setPluginChanged( q.isPluginChanged() );
        // The source map is copied into a new LinkedHashMap, which keeps its iteration order, and
        // later changes to either map do not show in the other. A null map leaves the target's
        // field as the target's own initial value instead of setting it to null.
        Map<String, String> map = q.getJsonMap();
        if ( map != null ) {
            questionRenderDTO.setJsonMap( new LinkedHashMap<String, String>( map ) );
        }
        // Handled the same way as the JSON map: copied in insertion order when present, left
        // untouched when null.
        Map<String, String> map1 = q.getChangeLogMap();
        if ( map1 != null ) {
            questionRenderDTO.setChangeLogMap( new LinkedHashMap<String, String>( map1 ) );
        }
        questionRenderDTO.setCreationDate( q.getCreationDate() );
        questionRenderDTO.setLastChange( q.getLastChange() );
        questionRenderDTO.setSecurity( q.getSecurity() );
        questionRenderDTO.setCopyright( q.getCopyright() );
        questionRenderDTO.setOnRamp( q.isOnRamp() );
        // Set unconditionally here, whereas the reverse conversion in mapDto only sets the order
        // column when it is not null.
        questionRenderDTO.setOrderColumn( q.getOrderColumn() );

        return questionRenderDTO;
    }

    /**
     * Builds a SubQuestionRenderDTO, with its answers, parent question and competence links
     * converted through the shared context. Called from the question mapping, the parent is
     * already registered and comes straight back. Called directly on subquestion S, it stores S→SR
     * and then maps the parent question Q. Q's subquestion list reaches S again and finds SR, so
     * the tree ends up with one render object for each source object.
     */
    @Override
    public SubQuestionRenderDTO map(SubQuestionDTO sq, CycleAvoidingMappingContext context) {
        SubQuestionRenderDTO target = context.getMappedInstance( sq, SubQuestionRenderDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( sq == null ) {
            return null;
        }

        SubQuestionRenderDTO subQuestionRenderDTO = new SubQuestionRenderDTO();
        // Registering here lets each answer's parent lookup in the next steps return this object
        // rather than map the subquestion a second time.
        context.storeMappedInstance( sq, subQuestionRenderDTO );

        subQuestionRenderDTO.setMaxima( sq.getMaxima() );
        subQuestionRenderDTO.setId( sq.getId() );
        subQuestionRenderDTO.setGrade( sq.getGrade() );
        subQuestionRenderDTO.setMode( sq.getMode() );
        subQuestionRenderDTO.setShuffleAnswers( sq.getShuffleAnswers() );
        subQuestionRenderDTO.setSchwierigkeit( sq.getSchwierigkeit() );
        subQuestionRenderDTO.setName( sq.getName() );
        subQuestionRenderDTO.setPluginInfo( sq.getPluginInfo() );
        // Answers are converted while this subquestion is registered but before its parent is set,
        // so answers see a partly filled parent; no copy step reads the parent's fields, so the
        // order does not change the result.
        subQuestionRenderDTO.setAnswers( answerDTOListToAnswerRenderDTOList( sq.getAnswers(), context ) );
        // Resolves to the registered render question when this subquestion is reached from its
        // question; otherwise it starts the question's conversion, which finishes before this
        // method continues.
        subQuestionRenderDTO.setParent( map( sq.getParent(), context ) );
        // Uses the protected element converter, because the public overload for this element type
        // expects a render object, not a KompetenzSubquestionDTO.
        subQuestionRenderDTO.setKompetenzen( kompetenzSubquestionDTOListToKompetenzSqRenderDTOList( sq.getKompetenzen(), context ) );

        return subQuestionRenderDTO;
    }

    /**
     * Converts one answer, property for property, into an AnswerRenderDTO; only the parent needs
     * conversion, and it goes through the context so that all answers of one subquestion share one
     * parent object.
     */
    @Override
    public AnswerRenderDTO map(AnswerDTO a, CycleAvoidingMappingContext context) {
        AnswerRenderDTO target = context.getMappedInstance( a, AnswerRenderDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( a == null ) {
            return null;
        }

        AnswerRenderDTO answerRenderDTO = new AnswerRenderDTO();
        // Stored before the parent is mapped; a parent mapping started from this answer will list
        // this answer again and must find it registered.
        context.storeMappedInstance( a, answerRenderDTO );

        answerRenderDTO.setCheck( a.isCheck() );
        answerRenderDTO.setId( a.getId() );
        // When the answer list is mapped from its subquestion, that subquestion is already
        // registered and this call only returns it.
        answerRenderDTO.setParent( map( a.getParent(), context ) );
        answerRenderDTO.setFraction( a.getFraction() );
        answerRenderDTO.setFormat( a.getFormat() );
        answerRenderDTO.setText( a.getText() );
        answerRenderDTO.setFeedback( a.getFeedback() );
        answerRenderDTO.setTolerance( a.getTolerance() );
        answerRenderDTO.setEinheit( a.getEinheit() );
        answerRenderDTO.setCorrectAnswerFormat( a.getCorrectAnswerFormat() );
        answerRenderDTO.setCorrectAnswerLength( a.getCorrectAnswerLength() );
        answerRenderDTO.setMaxima( a.getMaxima() );
        answerRenderDTO.setAnswer( a.getAnswer() );

        return answerRenderDTO;
    }

    /**
     * Copies a KompetenzSqRenderDTO into a new object of the same type, going through the context
     * like the other overloads. The parent is handed over unchanged rather than converted, so the
     * copy points to the same parent object as the source.
     */
    @Override
    public KompetenzSqRenderDTO map(KompetenzSqRenderDTO a, CycleAvoidingMappingContext context) {
        // Uses the same source and target class as the mapDto overload for this type, so with one
        // shared context a second call on the same source through either overload returns the
        // object built by the first.
        KompetenzSqRenderDTO target = context.getMappedInstance( a, KompetenzSqRenderDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( a == null ) {
            return null;
        }

        KompetenzSqRenderDTO kompetenzSqRenderDTO = new KompetenzSqRenderDTO();
        context.storeMappedInstance( a, kompetenzSqRenderDTO );

        kompetenzSqRenderDTO.setId( a.getId() );
        kompetenzSqRenderDTO.setParent( a.getParent() );
        kompetenzSqRenderDTO.setIdKompetenz( a.getIdKompetenz() );
        kompetenzSqRenderDTO.setLevel( a.getLevel() );
        kompetenzSqRenderDTO.setKompetenz( a.getKompetenz() );

        return kompetenzSqRenderDTO;
    }

    /**
     * Converts a text block and the files attached to it into a QuestionTextDTO. The text is
     * registered before both its parent and its files are converted, so file parents resolve back
     * to this object.
     */
    @Override
    public QuestionTextDTO map(MoodleTextDTO t, CycleAvoidingMappingContext context) {
        QuestionTextDTO target = context.getMappedInstance( t, QuestionTextDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( t == null ) {
            return null;
        }

        QuestionTextDTO questionTextDTO = new QuestionTextDTO();
        context.storeMappedInstance( t, questionTextDTO );

        questionTextDTO.setId( t.getId() );
        // The parent is converted before the files; a question reached this way maps its text list
        // and finds this text already registered.
        questionTextDTO.setParent( map( t.getParent(), context ) );
        // Each file's parent points to this text, which the context now returns instead of
        // converting it again.
        questionTextDTO.setFiles( moodleFileDTOListToQuestionFileDTOList( t.getFiles(), context ) );
        questionTextDTO.setFormat( t.getFormat() );
        questionTextDTO.setText( t.getText() );
        questionTextDTO.setQuestionText( t.getQuestionText() );

        return questionTextDTO;
    }

    /**
     * Converts a single file description, with its content, checksum and image tag properties,
     * into a QuestionFileDTO; only the parent text needs conversion.
     */
    @Override
    public QuestionFileDTO map(MoodleFileDTO f, CycleAvoidingMappingContext context) {
        QuestionFileDTO target = context.getMappedInstance( f, QuestionFileDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( f == null ) {
            return null;
        }

        QuestionFileDTO questionFileDTO = new QuestionFileDTO();
        context.storeMappedInstance( f, questionFileDTO );

        questionFileDTO.setId( f.getId() );
        // Reached from the text's file list, the parent text is registered and comes straight
        // back; called on a lone file, it converts the text together with that text's files.
        questionFileDTO.setParent( map( f.getParent(), context ) );
        questionFileDTO.setMd5( f.getMd5() );
        questionFileDTO.setExtension( f.getExtension() );
        questionFileDTO.setInhalt( f.getInhalt() );
        questionFileDTO.setTagWidth( f.getTagWidth() );
        questionFileDTO.setBreite( f.getBreite() );
        questionFileDTO.setTagHeight( f.getTagHeight() );
        questionFileDTO.setTagAlt( f.getTagAlt() );
        questionFileDTO.setTagTitle( f.getTagTitle() );
        questionFileDTO.setTagStyle( f.getTagStyle() );
        questionFileDTO.setFilename( f.getFilename() );

        return questionFileDTO;
    }

    /**
     * Converts a dataset definition into a DatasetrenderDTO. It copies range, precision and count
     * properties as they are and converts only the parent question through the context.
     */
    @Override
    public DatasetrenderDTO map(DatasetDefinitionDTO ds, CycleAvoidingMappingContext context) {
        DatasetrenderDTO target = context.getMappedInstance( ds, DatasetrenderDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( ds == null ) {
            return null;
        }

        DatasetrenderDTO datasetrenderDTO = new DatasetrenderDTO();
        context.storeMappedInstance( ds, datasetrenderDTO );

        datasetrenderDTO.setId( ds.getId() );
        // Reached from the question's dataset list, this returns the registered question; on its
        // own, it converts the whole question, whose dataset list then finds this dataset
        // registered.
        datasetrenderDTO.setParent( map( ds.getParent(), context ) );
        datasetrenderDTO.setStatus( ds.getStatus() );
        datasetrenderDTO.setName( ds.getName() );
        datasetrenderDTO.setType( ds.getType() );
        datasetrenderDTO.setEinheit( ds.getEinheit() );
        datasetrenderDTO.setDistribution( ds.getDistribution() );
        datasetrenderDTO.setMinimum( ds.getMinimum() );
        datasetrenderDTO.setMaximum( ds.getMaximum() );
        datasetrenderDTO.setDecimals( ds.getDecimals() );
        datasetrenderDTO.setItemcount( ds.getItemcount() );
        datasetrenderDTO.setZahlenbereich( ds.getZahlenbereich() );
        datasetrenderDTO.setZiffern( ds.getZiffern() );
        datasetrenderDTO.setItems( ds.getItems() );
        // The item vector is copied into a new Vector, so adding to or removing from one vector
        // leaves the other unchanged. A null vector leaves the target's initial value in place.
        Vector<String> vector = ds.getDataset_items();
        if ( vector != null ) {
            datasetrenderDTO.setDataset_items( new Vector<String>( vector ) );
        }

        return datasetrenderDTO;
    }

    /**
     * Reverse of the question map overload, building a QuestionDTO from a render object. It uses
     * the same register-first order, so subquestions, texts and datasets converted below point
     * back to this QuestionDTO.
     */
    @Override
    public QuestionDTO mapDto(QuestionRenderDTO q, CycleAvoidingMappingContext context) {
        QuestionDTO target = context.getMappedInstance( q, QuestionDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( q == null ) {
            return null;
        }

        QuestionDTO questionDTO = new QuestionDTO();
        // As in the forward direction, this must come before the list helpers below, whose
        // elements convert their parent through this same context.
        context.storeMappedInstance( q, questionDTO );

        questionDTO.setMaxima( q.getMaxima() );
        questionDTO.setSendToParser( q.isSendToParser() );
        questionDTO.setId( q.getId() );
        questionDTO.setIdCategory( q.getIdCategory() );
        questionDTO.setName( q.getName() );
        questionDTO.setPunkte( q.getPunkte() );
        questionDTO.setAbzug( q.getAbzug() );
        questionDTO.setAbzugMax( q.getAbzugMax() );
        questionDTO.setHidden( q.getHidden() );
        questionDTO.setTag( q.getTag() );
        questionDTO.setNoAutoCorrect( q.getNoAutoCorrect() );
        questionDTO.setUsecase( q.getUsecase() );
        // The order column is only copied when present; with a null source value the QuestionDTO
        // keeps whatever its own construction gave it, unlike the forward direction, which also
        // copies a null.
        if ( q.getOrderColumn() != null ) {
            questionDTO.setOrderColumn( q.getOrderColumn() );
        }
        questionDTO.setStreng( q.isStreng() );
        questionDTO.setRandomDataset( q.isRandomDataset() );
        questionDTO.setKonstanteMitProzent( q.isKonstanteMitProzent() );
        questionDTO.setSynchronize( q.getSynchronize() );
        questionDTO.setSingle( q.getSingle() );
        questionDTO.setShuffleAnswers( q.getShuffleAnswers() );
        questionDTO.setAnswerNumbering( q.getAnswerNumbering() );
        questionDTO.setUnitGradingType( q.getUnitGradingType() );
        questionDTO.setUnitPenalty( q.getUnitPenalty() );
        questionDTO.setShowUnits( q.getShowUnits() );
        questionDTO.setUnitsLeft( q.getUnitsLeft() );
        questionDTO.setAddDocumentsPossible( q.isAddDocumentsPossible() );
        questionDTO.setMaximaAngabe( q.getMaximaAngabe() );
        questionDTO.setResponseFormat( q.getResponseFormat() );
        questionDTO.setResponseFieldLines( q.getResponseFieldLines() );
        questionDTO.setAttachments( q.getAttachments() );
        questionDTO.setQuestionType( q.getQuestionType() );
        questionDTO.setPlugins( q.getPlugins() );
        // Dataset, subquestion and text lists are converted by the reverse helpers, which register
        // each list and each element before filling it.
        questionDTO.setDatasetDefinitions( datasetrenderDTOListToDatasetDefinitionDTOList( q.getDatasetDefinitions(), context ) );
        questionDTO.setSubQuestions( subQuestionRenderDTOListToSubQuestionDTOList( q.getSubQuestions(), context ) );
        questionDTO.setMoodleTexte( questionTextDTOListToMoodleTextDTOList( q.getMoodleTexte(), context ) );
        questionDTO.setLicenceKey( q.getLicenceKey() );
        questionDTO.setIdUser( q.getIdUser() );
        questionDTO.setQuestionComment( questionKommentarDTOToQuestionCommentDTO( q.getQuestionComment(), context ) );
        questionDTO.setMd5( q.getMd5() );
        questionDTO.setUnits( q.getUnits() );
        questionDTO.setUseSymbolicMode( q.isUseSymbolicMode() );
        questionDTO.setQuestionInfo( q.getQuestionInfo() );
        questionDTO.setPreCalc( q.isPreCalc() );
        questionDTO.setMaximaChanged( q.isMaximaChanged() );
        questionDTO.setPluginChanged( q.isPluginChanged() );
        // Copied into a fresh LinkedHashMap in insertion order, so the two objects never share one
        // map; a null source map leaves the target field untouched.
        Map<String, String> map = q.getJsonMap();
        if ( map != null ) {
            questionDTO.setJsonMap( new LinkedHashMap<String, String>( map ) );
        }
        // Same treatment as the JSON map just above.
        Map<String, String> map1 = q.getChangeLogMap();
        if ( map1 != null ) {
            questionDTO.setChangeLogMap( new LinkedHashMap<String, String>( map1 ) );
        }
        questionDTO.setCreationDate( q.getCreationDate() );
        questionDTO.setLastChange( q.getLastChange() );
        questionDTO.setSecurity( q.getSecurity() );
        questionDTO.setCopyright( q.getCopyright() );
        questionDTO.setOnRamp( q.isOnRamp() );

        return questionDTO;
    }

    /**
     * Reverse of the subquestion mapping, producing a SubQuestionDTO. It is registered before
     * answers, parent and competence links are converted, so each of them resolves their
     * back-reference to this object.
     */
    @Override
    public SubQuestionDTO mapDto(SubQuestionRenderDTO sq, CycleAvoidingMappingContext context) {
        SubQuestionDTO target = context.getMappedInstance( sq, SubQuestionDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( sq == null ) {
            return null;
        }

        SubQuestionDTO subQuestionDTO = new SubQuestionDTO();
        context.storeMappedInstance( sq, subQuestionDTO );

        subQuestionDTO.setId( sq.getId() );
        subQuestionDTO.setGrade( sq.getGrade() );
        subQuestionDTO.setMode( sq.getMode() );
        subQuestionDTO.setShuffleAnswers( sq.getShuffleAnswers() );
        subQuestionDTO.setSchwierigkeit( sq.getSchwierigkeit() );
        subQuestionDTO.setName( sq.getName() );
        subQuestionDTO.setPluginInfo( sq.getPluginInfo() );
        // The answers are converted while this subquestion is registered but before its maxima and
        // parent are set; none of the answer steps reads those fields, so the order does not
        // affect the result.
        subQuestionDTO.setAnswers( answerRenderDTOListToAnswerDTOList( sq.getAnswers(), context ) );
        subQuestionDTO.setMaxima( sq.getMaxima() );
        // From the question's subquestion list this returns the registered QuestionDTO; on a
        // standalone subquestion it converts the whole question first.
        subQuestionDTO.setParent( mapDto( sq.getParent(), context ) );
        // Goes through the protected converter, which also converts each link's parent back
        // through the context.
        subQuestionDTO.setKompetenzen( kompetenzSqRenderDTOListToKompetenzSubquestionDTOList( sq.getKompetenzen(), context ) );

        return subQuestionDTO;
    }

    /**
     * Reverse of the answer mapping, building an AnswerDTO; all properties are copied directly
     * except the parent, which resolves through the context.
     */
    @Override
    public AnswerDTO mapDto(AnswerRenderDTO a, CycleAvoidingMappingContext context) {
        AnswerDTO target = context.getMappedInstance( a, AnswerDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( a == null ) {
            return null;
        }

        AnswerDTO answerDTO = new AnswerDTO();
        context.storeMappedInstance( a, answerDTO );

        answerDTO.setCheck( a.isCheck() );
        answerDTO.setId( a.getId() );
        // Returns the registered SubQuestionDTO when called from the subquestion's answer list;
        // otherwise it starts the subquestion's conversion, which lists this answer and finds it
        // registered.
        answerDTO.setParent( mapDto( a.getParent(), context ) );
        answerDTO.setFraction( a.getFraction() );
        answerDTO.setFormat( a.getFormat() );
        answerDTO.setText( a.getText() );
        answerDTO.setFeedback( a.getFeedback() );
        answerDTO.setTolerance( a.getTolerance() );
        answerDTO.setEinheit( a.getEinheit() );
        answerDTO.setCorrectAnswerFormat( a.getCorrectAnswerFormat() );
        answerDTO.setCorrectAnswerLength( a.getCorrectAnswerLength() );
        answerDTO.setMaxima( a.getMaxima() );
        answerDTO.setAnswer( a.getAnswer() );

        return answerDTO;
    }

    /**
     * Same-type copy with the same effect as the map overload for KompetenzSqRenderDTO: five
     * properties copied, parent handed over unchanged. Both overloads look up and store under the
     * same target class, so they share registrations within one context.
     */
    @Override
    public KompetenzSqRenderDTO mapDto(KompetenzSqRenderDTO k, CycleAvoidingMappingContext context) {
        KompetenzSqRenderDTO target = context.getMappedInstance( k, KompetenzSqRenderDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( k == null ) {
            return null;
        }

        KompetenzSqRenderDTO kompetenzSqRenderDTO = new KompetenzSqRenderDTO();
        context.storeMappedInstance( k, kompetenzSqRenderDTO );

        kompetenzSqRenderDTO.setId( k.getId() );
        kompetenzSqRenderDTO.setParent( k.getParent() );
        kompetenzSqRenderDTO.setIdKompetenz( k.getIdKompetenz() );
        kompetenzSqRenderDTO.setLevel( k.getLevel() );
        kompetenzSqRenderDTO.setKompetenz( k.getKompetenz() );

        return kompetenzSqRenderDTO;
    }

    /**
     * Reverse of the text mapping, building a MoodleTextDTO with its parent question and files
     * converted through the context.
     */
    @Override
    public MoodleTextDTO mapDto(QuestionTextDTO t, CycleAvoidingMappingContext context) {
        MoodleTextDTO target = context.getMappedInstance( t, MoodleTextDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( t == null ) {
            return null;
        }

        MoodleTextDTO moodleTextDTO = new MoodleTextDTO();
        // Registered before its files, so each file's parent lookup returns this MoodleTextDTO.
        context.storeMappedInstance( t, moodleTextDTO );

        moodleTextDTO.setId( t.getId() );
        // Converts or looks up the owning question; reached from that question's text list, the
        // lookup just returns it.
        moodleTextDTO.setParent( mapDto( t.getParent(), context ) );
        moodleTextDTO.setFiles( questionFileDTOListToMoodleFileDTOList( t.getFiles(), context ) );
        moodleTextDTO.setFormat( t.getFormat() );
        moodleTextDTO.setText( t.getText() );
        moodleTextDTO.setQuestionText( t.getQuestionText() );

        return moodleTextDTO;
    }

    /**
     * Reverse of the file mapping, building a MoodleFileDTO; only the parent text needs
     * conversion, everything else is copied as is.
     */
    @Override
    public MoodleFileDTO mapDto(QuestionFileDTO f, CycleAvoidingMappingContext context) {
        MoodleFileDTO target = context.getMappedInstance( f, MoodleFileDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( f == null ) {
            return null;
        }

        MoodleFileDTO moodleFileDTO = new MoodleFileDTO();
        context.storeMappedInstance( f, moodleFileDTO );

        moodleFileDTO.setId( f.getId() );
        // Reached from the text's file list, the parent is already registered; a standalone call
        // converts the text together with its files.
        moodleFileDTO.setParent( mapDto( f.getParent(), context ) );
        moodleFileDTO.setMd5( f.getMd5() );
        moodleFileDTO.setExtension( f.getExtension() );
        moodleFileDTO.setInhalt( f.getInhalt() );
        moodleFileDTO.setTagWidth( f.getTagWidth() );
        moodleFileDTO.setBreite( f.getBreite() );
        moodleFileDTO.setTagHeight( f.getTagHeight() );
        moodleFileDTO.setTagAlt( f.getTagAlt() );
        moodleFileDTO.setTagTitle( f.getTagTitle() );
        moodleFileDTO.setTagStyle( f.getTagStyle() );
        moodleFileDTO.setFilename( f.getFilename() );

        return moodleFileDTO;
    }

    /**
     * Reverse of the dataset mapping, building a DatasetDefinitionDTO; the parent question
     * resolves through the context and the item vector is copied.
     */
    @Override
    public DatasetDefinitionDTO mapDto(DatasetrenderDTO ds, CycleAvoidingMappingContext context) {
        DatasetDefinitionDTO target = context.getMappedInstance( ds, DatasetDefinitionDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( ds == null ) {
            return null;
        }

        DatasetDefinitionDTO datasetDefinitionDTO = new DatasetDefinitionDTO();
        context.storeMappedInstance( ds, datasetDefinitionDTO );

        datasetDefinitionDTO.setId( ds.getId() );
        // From the question's dataset list this returns the registered QuestionDTO, so all
        // datasets of one question share one parent object.
        datasetDefinitionDTO.setParent( mapDto( ds.getParent(), context ) );
        datasetDefinitionDTO.setStatus( ds.getStatus() );
        datasetDefinitionDTO.setName( ds.getName() );
        datasetDefinitionDTO.setType( ds.getType() );
        datasetDefinitionDTO.setEinheit( ds.getEinheit() );
        datasetDefinitionDTO.setDistribution( ds.getDistribution() );
        datasetDefinitionDTO.setMinimum( ds.getMinimum() );
        datasetDefinitionDTO.setMaximum( ds.getMaximum() );
        datasetDefinitionDTO.setDecimals( ds.getDecimals() );
        datasetDefinitionDTO.setItemcount( ds.getItemcount() );
        datasetDefinitionDTO.setZahlenbereich( ds.getZahlenbereich() );
        datasetDefinitionDTO.setZiffern( ds.getZiffern() );
        datasetDefinitionDTO.setItems( ds.getItems() );
        // A fresh Vector copy keeps the two objects from sharing item storage; a null vector
        // leaves the target's initial value in place.
        Vector<String> vector = ds.getDataset_items();
        if ( vector != null ) {
            datasetDefinitionDTO.setDataset_items( new Vector<String>( vector ) );
        }

        return datasetDefinitionDTO;
    }

    /**
     * Converts a dataset list element by element, preserving order and size; a list of three
     * definitions yields a three-element ArrayList whose entries are the targets of the individual
     * conversions. The list is registered under List.class, keyed by the source list object, so
     * the same list instance reached twice gives the same target list. An empty list yields an
     * empty ArrayList; a null list yields null once the lookup finds nothing.
     */
    protected List<DatasetrenderDTO> datasetDefinitionDTOListToDatasetrenderDTOList(List<DatasetDefinitionDTO> list, CycleAvoidingMappingContext context) {
        List<DatasetrenderDTO> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        // Sized to the source so no resizing happens while filling; registered before filling so a
        // nested reference to this same source list resolves to it.
        List<DatasetrenderDTO> list1 = new ArrayList<DatasetrenderDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        // Elements go through the single-object overload, so an element that was already converted
        // elsewhere is reused rather than copied again.
        for ( DatasetDefinitionDTO datasetDefinitionDTO : list ) {
            list1.add( map( datasetDefinitionDTO, context ) );
        }

        return list1;
    }

    /**
     * Same pattern for subquestions; each subquestion converted here finds its question already
     * registered, because the question mapping stores itself before calling this helper.
     */
    protected List<SubQuestionRenderDTO> subQuestionDTOListToSubQuestionRenderDTOList(List<SubQuestionDTO> list, CycleAvoidingMappingContext context) {
        List<SubQuestionRenderDTO> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<SubQuestionRenderDTO> list1 = new ArrayList<SubQuestionRenderDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( SubQuestionDTO subQuestionDTO : list ) {
            list1.add( map( subQuestionDTO, context ) );
        }

        return list1;
    }

    /**
     * Same pattern for text blocks; each text then converts its own files through the file list
     * helper.
     */
    protected List<QuestionTextDTO> moodleTextDTOListToQuestionTextDTOList(List<MoodleTextDTO> list, CycleAvoidingMappingContext context) {
        List<QuestionTextDTO> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<QuestionTextDTO> list1 = new ArrayList<QuestionTextDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( MoodleTextDTO moodleTextDTO : list ) {
            list1.add( map( moodleTextDTO, context ) );
        }

        return list1;
    }

    /**
     * Converts the comment's four properties into a QuestionKommentarDTO. There is no
     * back-reference, so registration only matters when one comment object is met more than once.
     */
    protected QuestionKommentarDTO questionCommentDTOToQuestionKommentarDTO(QuestionCommentDTO questionCommentDTO, CycleAvoidingMappingContext context) {
        QuestionKommentarDTO target = context.getMappedInstance( questionCommentDTO, QuestionKommentarDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( questionCommentDTO == null ) {
            return null;
        }

        QuestionKommentarDTO questionKommentarDTO = new QuestionKommentarDTO();
        context.storeMappedInstance( questionCommentDTO, questionKommentarDTO );

        questionKommentarDTO.setId( questionCommentDTO.getId() );
        questionKommentarDTO.setIdQuestion( questionCommentDTO.getIdQuestion() );
        questionKommentarDTO.setMessage( questionCommentDTO.getMessage() );
        questionKommentarDTO.setIcon( questionCommentDTO.getIcon() );

        return questionKommentarDTO;
    }

    /**
     * Same list pattern for answers, called by the subquestion mapping after it has registered
     * itself.
     */
    protected List<AnswerRenderDTO> answerDTOListToAnswerRenderDTOList(List<AnswerDTO> list, CycleAvoidingMappingContext context) {
        List<AnswerRenderDTO> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<AnswerRenderDTO> list1 = new ArrayList<AnswerRenderDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( AnswerDTO answerDTO : list ) {
            list1.add( map( answerDTO, context ) );
        }

        return list1;
    }

    /**
     * Converts one competence link from a KompetenzSubquestionDTO into a KompetenzSqRenderDTO.
     * Unlike the public same-type overload, it converts the parent through the matching map
     * overload, so the link points to the registered render subquestion.
     */
    protected KompetenzSqRenderDTO kompetenzSubquestionDTOToKompetenzSqRenderDTO(KompetenzSubquestionDTO kompetenzSubquestionDTO, CycleAvoidingMappingContext context) {
        KompetenzSqRenderDTO target = context.getMappedInstance( kompetenzSubquestionDTO, KompetenzSqRenderDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( kompetenzSubquestionDTO == null ) {
            return null;
        }

        KompetenzSqRenderDTO kompetenzSqRenderDTO = new KompetenzSqRenderDTO();
        context.storeMappedInstance( kompetenzSubquestionDTO, kompetenzSqRenderDTO );

        kompetenzSqRenderDTO.setId( kompetenzSubquestionDTO.getId() );
        // Called from the subquestion's competence list, the parent is already registered and
        // comes straight back.
        kompetenzSqRenderDTO.setParent( map( kompetenzSubquestionDTO.getParent(), context ) );
        kompetenzSqRenderDTO.setIdKompetenz( kompetenzSubquestionDTO.getIdKompetenz() );
        kompetenzSqRenderDTO.setLevel( kompetenzSubquestionDTO.getLevel() );
        kompetenzSqRenderDTO.setKompetenz( kompetenzSubquestionDTO.getKompetenz() );

        return kompetenzSqRenderDTO;
    }

    /**
     * Same list pattern, routing each element to the protected converter above rather than to a
     * public overload.
     */
    protected List<KompetenzSqRenderDTO> kompetenzSubquestionDTOListToKompetenzSqRenderDTOList(List<KompetenzSubquestionDTO> list, CycleAvoidingMappingContext context) {
        List<KompetenzSqRenderDTO> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<KompetenzSqRenderDTO> list1 = new ArrayList<KompetenzSqRenderDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( KompetenzSubquestionDTO kompetenzSubquestionDTO : list ) {
            list1.add( kompetenzSubquestionDTOToKompetenzSqRenderDTO( kompetenzSubquestionDTO, context ) );
        }

        return list1;
    }

    /**
     * Same list pattern for the files of one text block; each file's parent lookup returns the
     * text that called this helper.
     */
    protected List<QuestionFileDTO> moodleFileDTOListToQuestionFileDTOList(List<MoodleFileDTO> list, CycleAvoidingMappingContext context) {
        List<QuestionFileDTO> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<QuestionFileDTO> list1 = new ArrayList<QuestionFileDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( MoodleFileDTO moodleFileDTO : list ) {
            list1.add( map( moodleFileDTO, context ) );
        }

        return list1;
    }

    /**
     * Reverse list helper for datasets: same registration, sizing and ordering rules as the
     * forward helpers, delegating each element to the matching mapDto overload.
     */
    protected List<DatasetDefinitionDTO> datasetrenderDTOListToDatasetDefinitionDTOList(List<DatasetrenderDTO> list, CycleAvoidingMappingContext context) {
        List<DatasetDefinitionDTO> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<DatasetDefinitionDTO> list1 = new ArrayList<DatasetDefinitionDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( DatasetrenderDTO datasetrenderDTO : list ) {
            list1.add( mapDto( datasetrenderDTO, context ) );
        }

        return list1;
    }

    /**
     * Reverse list helper for subquestions, called after the QuestionDTO has registered itself so
     * each subquestion's parent lookup returns it.
     */
    protected List<SubQuestionDTO> subQuestionRenderDTOListToSubQuestionDTOList(List<SubQuestionRenderDTO> list, CycleAvoidingMappingContext context) {
        List<SubQuestionDTO> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<SubQuestionDTO> list1 = new ArrayList<SubQuestionDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( SubQuestionRenderDTO subQuestionRenderDTO : list ) {
            list1.add( mapDto( subQuestionRenderDTO, context ) );
        }

        return list1;
    }

    /**
     * Reverse list helper for text blocks; each element then converts its own files through the
     * reverse file list helper.
     */
    protected List<MoodleTextDTO> questionTextDTOListToMoodleTextDTOList(List<QuestionTextDTO> list, CycleAvoidingMappingContext context) {
        List<MoodleTextDTO> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<MoodleTextDTO> list1 = new ArrayList<MoodleTextDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( QuestionTextDTO questionTextDTO : list ) {
            list1.add( mapDto( questionTextDTO, context ) );
        }

        return list1;
    }

    /**
     * Reverse of the comment conversion, copying the same four properties into a
     * QuestionCommentDTO; registered in case the same comment object is met again in the tree.
     */
    protected QuestionCommentDTO questionKommentarDTOToQuestionCommentDTO(QuestionKommentarDTO questionKommentarDTO, CycleAvoidingMappingContext context) {
        QuestionCommentDTO target = context.getMappedInstance( questionKommentarDTO, QuestionCommentDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( questionKommentarDTO == null ) {
            return null;
        }

        QuestionCommentDTO questionCommentDTO = new QuestionCommentDTO();
        context.storeMappedInstance( questionKommentarDTO, questionCommentDTO );

        questionCommentDTO.setId( questionKommentarDTO.getId() );
        questionCommentDTO.setIdQuestion( questionKommentarDTO.getIdQuestion() );
        questionCommentDTO.setMessage( questionKommentarDTO.getMessage() );
        questionCommentDTO.setIcon( questionKommentarDTO.getIcon() );

        return questionCommentDTO;
    }

    /**
     * Reverse list helper for answers; the SubQuestionDTO that calls it is registered first, so
     * every converted answer points to it.
     */
    protected List<AnswerDTO> answerRenderDTOListToAnswerDTOList(List<AnswerRenderDTO> list, CycleAvoidingMappingContext context) {
        List<AnswerDTO> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<AnswerDTO> list1 = new ArrayList<AnswerDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( AnswerRenderDTO answerRenderDTO : list ) {
            list1.add( mapDto( answerRenderDTO, context ) );
        }

        return list1;
    }

    /**
     * Reverse competence link conversion into a KompetenzSubquestionDTO. The parent is converted
     * through the subquestion mapDto overload, so it resolves to the registered SubQuestionDTO
     * rather than being handed over unchanged.
     */
    protected KompetenzSubquestionDTO kompetenzSqRenderDTOToKompetenzSubquestionDTO(KompetenzSqRenderDTO kompetenzSqRenderDTO, CycleAvoidingMappingContext context) {
        KompetenzSubquestionDTO target = context.getMappedInstance( kompetenzSqRenderDTO, KompetenzSubquestionDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( kompetenzSqRenderDTO == null ) {
            return null;
        }

        KompetenzSubquestionDTO kompetenzSubquestionDTO = new KompetenzSubquestionDTO();
        context.storeMappedInstance( kompetenzSqRenderDTO, kompetenzSubquestionDTO );

        kompetenzSubquestionDTO.setId( kompetenzSqRenderDTO.getId() );
        kompetenzSubquestionDTO.setParent( mapDto( kompetenzSqRenderDTO.getParent(), context ) );
        kompetenzSubquestionDTO.setIdKompetenz( kompetenzSqRenderDTO.getIdKompetenz() );
        kompetenzSubquestionDTO.setLevel( kompetenzSqRenderDTO.getLevel() );
        kompetenzSubquestionDTO.setKompetenz( kompetenzSqRenderDTO.getKompetenz() );

        return kompetenzSubquestionDTO;
    }

    /**
     * Reverse list helper for competence links, routing each element to the protected converter so
     * parents are converted as well.
     */
    protected List<KompetenzSubquestionDTO> kompetenzSqRenderDTOListToKompetenzSubquestionDTOList(List<KompetenzSqRenderDTO> list, CycleAvoidingMappingContext context) {
        List<KompetenzSubquestionDTO> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<KompetenzSubquestionDTO> list1 = new ArrayList<KompetenzSubquestionDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( KompetenzSqRenderDTO kompetenzSqRenderDTO : list ) {
            list1.add( kompetenzSqRenderDTOToKompetenzSubquestionDTO( kompetenzSqRenderDTO, context ) );
        }

        return list1;
    }

    /**
     * Reverse list helper for files, called by the text mapDto overload after the MoodleTextDTO is
     * registered.
     */
    protected List<MoodleFileDTO> questionFileDTOListToMoodleFileDTOList(List<QuestionFileDTO> list, CycleAvoidingMappingContext context) {
        List<MoodleFileDTO> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<MoodleFileDTO> list1 = new ArrayList<MoodleFileDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( QuestionFileDTO questionFileDTO : list ) {
            list1.add( mapDto( questionFileDTO, context ) );
        }

        return list1;
    }
}
